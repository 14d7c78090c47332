package de.braretix.notificationservice.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle8iDialect;

/**
 * <p>Maps the JDBC types LONGVARCHAR and LONGNVARCHAR to CLOB.
 */
public class Oracle8iDialectFix extends Oracle8iDialect
{
	public Oracle8iDialectFix()
	{
		// Overrides the column types that Oracle8iDialect registers for these two JDBC types.
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.LONGNVARCHAR, "clob");
	}
}
