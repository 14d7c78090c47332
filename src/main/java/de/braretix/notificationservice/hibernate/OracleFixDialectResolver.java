/*
 * Chooses a Hibernate dialect from the connection's database name and major version, using the
 * CLOB-mapping Oracle dialect subclasses for Oracle. Any other database falls through to
 * Hibernate's standard resolution.
 */
package de.braretix.notificationservice.hibernate;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;

public class OracleFixDialectResolver implements DialectResolver
{
	private static final long serialVersionUID = 1L;

	private static final DialectResolver STANDARD_DIALECT_RESOLVER = new StandardDialectResolver();

	@Override
	public Dialect resolveDialect(final DialectResolutionInfo info)
	{
		final String databaseName = info.getDatabaseName();

		// Exact, case-sensitive match; any other name reaches the standard resolver below.
		if ("Oracle".equals(databaseName))
		{
			final int majorVersion = info.getDatabaseMajorVersion();

			switch (majorVersion)
			{
			case 8:
				return new Oracle8iDialectFix();
			case 9:
				return new Oracle9iDialectFix();
			case 10:
			case 11:
				return new Oracle10gDialectFix();
			case 12:
				return new Oracle12cDialectFix();
			// Versions above 12 and below 8, such as 7 or 19, also get the 12c variant.
			default:
				return new Oracle12cDialectFix();
			}
		}

		return STANDARD_DIALECT_RESOLVER.resolveDialect(info);
	}
}
