package de.braretix.notificationservice.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle12cDialect;

/**
 * <p>Maps the JDBC types LONGVARCHAR and LONGNVARCHAR to CLOB.
 */
public class Oracle12cDialectFix extends Oracle12cDialect
{
	public Oracle12cDialectFix()
	{
		// Overrides the column types that Oracle12cDialect registers for these two JDBC types.
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.LONGNVARCHAR, "clob");
	}
}
