/*
 * Mutable holder for one changed entity property: its column names, new and old values, the
 * Hibernate attribute, and flags for structure, system, serviced and caching.
 */
package ru.fentetec.platform.hibernate.event;

import org.hibernate.tuple.NonIdentifierAttribute;

/**
 * Измененное свойство сущности и его колонки
 */
public class ChangedColumn {
	/**
	 * An array because a single Hibernate property can map to more than one column.
	 */
	private String[] colName;
	private Object newState;
	private Object oldState;
	private boolean structure;
	private boolean system;
	private boolean serviced;
	private boolean notCached;
	/**
	 * A flag array kept beside the single notCached flag; the setter stores the caller's array
	 * itself, not a copy.
	 */
	private boolean[] notCachedSubs;
	/**
	 * Hibernate's description of the attribute, which gives access to its name and type.
	 */
	private NonIdentifierAttribute prop;

	public String[] getColName() {
		return colName;
	}

	public void setColName(String[] colName) {
		this.colName = colName;
	}

	public Object getNewState() {
		return newState;
	}

	public void setNewState(Object newState) {
		this.newState = newState;
	}

	public Object getOldState() {
		return oldState;
	}

	public void setOldState(Object oldState) {
		this.oldState = oldState;
	}

	public boolean isStructure() {
		return structure;
	}

	public void setStructure(boolean structure) {
		this.structure = structure;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isServiced() {
		return serviced;
	}

	public void setServiced(boolean serviced) {
		this.serviced = serviced;
	}

	public boolean isNotCached() {
		return notCached;
	}

	public void setNotCached(boolean notCached) {
		this.notCached = notCached;
	}

	public boolean[] getNotCachedSubs() {
		return notCachedSubs;
	}

	public void setNotCachedSubs(boolean[] notCachedSubs) {
		this.notCachedSubs = notCachedSubs;
	}

	public NonIdentifierAttribute getProp() {
		return prop;
	}

	public void setProp(NonIdentifierAttribute prop) {
		this.prop = prop;
	}
}
