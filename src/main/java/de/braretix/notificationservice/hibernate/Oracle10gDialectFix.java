package de.braretix.notificationservice.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;

/**
 * <p>Maps the JDBC types LONGVARCHAR and LONGNVARCHAR to CLOB.
 */
public class Oracle10gDialectFix extends Oracle10gDialect
{
	public Oracle10gDialectFix()
	{
		// Overrides the column types that Oracle10gDialect registers for these two JDBC types.
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.LONGNVARCHAR, "clob");
	}
}
