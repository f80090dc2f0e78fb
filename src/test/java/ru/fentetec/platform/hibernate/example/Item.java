/*
 * Maps a JPA entity to the items table, including an embedded two-column Part, and defines the
 * named query Item.byName. It implements SpecialEntity: getIdentifier returns the id, and
 * setNeedRefresh$ sets a transient flag that is never stored.
 */
package ru.fentetec.platform.hibernate.example;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * The caller's entity: SN, SU and STATE_ID are the platform's service and system columns.
 */
@Entity
@Table(name = "items")
@NamedQuery(name = "Item.byName", query = "from Item where name = :name")
public class Item implements SpecialEntity {
	@Id
	private Long id;
	private String name;
	public Integer amount;
	public Integer sn;
	public String su;
	/**
	 * stateId maps to the state_id column, which DirtyColumnsCheckerTest treats as a system
	 * column.
	 */
	@Column(name = "state_id")
	public Long stateId;
	/**
	 * code and note become columns of items; the part is created up front so callers never find it
	 * null.
	 */
	@Embedded
	public Part part = new Part();
	@Transient
	public boolean needRefresh;

	/**
	 * The no-argument constructor is what JPA uses to create loaded instances.
	 */
	public Item() {
	}

	public Item(long id, String name) {
		this.id = id;
		this.name = name;
	}

	@Embeddable
	public static class Part {
		public String code;
		public String note;
	}

	@Override
	public Serializable getIdentifier() {
		// Returns the boxed id, which is null for an item made with the no-argument constructor.
		return getId();
	}

	@Override
	public void setNeedRefresh$(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Item " + id + " " + name;
	}
}
