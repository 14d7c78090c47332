package de.braretix.notificationservice.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle9iDialect;

/**
 * <p>Maps the JDBC types LONGVARCHAR and LONGNVARCHAR to CLOB.
 */
public class Oracle9iDialectFix extends Oracle9iDialect
{
	public Oracle9iDialectFix()
	{
		// Overrides the column types that Oracle9iDialect registers for these two JDBC types.
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.LONGNVARCHAR, "clob");
	}
}
