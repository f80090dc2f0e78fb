package ru.fentetec.platform.hibernate;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * An entity over the PostgreSQL dialect's types: date, timestamp, text and bytea columns.
 */
@Entity
@Table(name = "typed")
public class Typed {
	@Id
	public Long id;
	@Temporal(TemporalType.DATE)
	public Date day;
	public Timestamp moment;
	@Lob
	public Clob text;
	@Lob
	public Blob data;
}
