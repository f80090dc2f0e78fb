package ru.fentetec.platform.hibernate;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import ru.fentetec.platform.hibernate.example.Item;

/**
 * An entity over the PostgreSQL dialect's types: date, timestamp, text and bytea columns, and a nested structure.
 */
@Entity
@Table(name = "typed")
public class Typed {
	@Id
	public Long id;
	@Temporal(TemporalType.DATE)
	public Date day;
	public LocalDate due;
	public Timestamp moment;
	@Lob
	public Clob text;
	@Lob
	public Blob data;
	@Embedded
	public Note note = new Note();

	/**
	 * A structure whose first field spans two columns.
	 */
	@Embeddable
	public static class Note {
		@Embedded
		public Item.Part part = new Item.Part();
		public String remark;
	}
}
