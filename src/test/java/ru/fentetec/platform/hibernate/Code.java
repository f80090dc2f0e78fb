/*
 * Test entity whose String id SequenceToStringGenerator fills from code_seq. With increment_size
 * 1, each insert takes its own sequence value. The tags element collection lets the native-query
 * flush test cover an entity that has a collection.
 */
package ru.fentetec.platform.hibernate;

import java.util.List;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * An entity with a String identifier from a sequence and a collection, mapped through hibernate.map.
 */
@Entity
@Table(name = "codes")
public class Code {
	@Id
	@GeneratedValue(generator = "code_seq")
	@GenericGenerator(name = "code_seq", strategy = "ru.fentetec.platform.hibernate.id.SequenceToStringGenerator",
			parameters = {@Parameter(name = "sequence_name", value = "code_seq"), @Parameter(name = "increment_size", value = "1")})
	public String id;
	public String name;
	@ElementCollection
	public List<String> tags;
}
