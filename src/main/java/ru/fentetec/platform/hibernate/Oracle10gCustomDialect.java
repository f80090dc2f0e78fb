/*
 * Oracle dialect pinned to version 10. It replaces JDBC type descriptors after the defaults are
 * registered and routes NUMERIC columns with scale at most zero to the NUMERIC descriptor. It
 * builds FOR UPDATE clauses with a wait timeout and strips or rewrites marker comments in select
 * strings. Multi-table inserts and mutations use CTE strategies. The timeout lives in a static
 * field that is shared by every instance. Each constructor may overwrite it from the container
 * setting, and setForUpdateNum can change it at any time.
 */
package ru.fentetec.platform.hibernate;

import java.sql.Types;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.OracleArrayJdbcType;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.metamodel.mapping.EntityMappingType;
import org.hibernate.metamodel.spi.RuntimeModelCreationContext;
import org.hibernate.query.sqm.mutation.internal.cte.CteInsertStrategy;
import org.hibernate.query.sqm.mutation.internal.cte.CteMutationStrategy;
import org.hibernate.query.sqm.mutation.spi.SqmMultiTableInsertStrategy;
import org.hibernate.query.sqm.mutation.spi.SqmMultiTableMutationStrategy;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.ObjectJdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;

import ru.fentetec.platform.core.runtime.service.SettingService;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.type.BlobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.ClobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.CustomBooleanJdbcType;
import ru.fentetec.platform.hibernate.type.CustomVarcharJdbcType;
import ru.fentetec.platform.hibernate.type.OffsetTypeDescription;
import ru.fentetec.platform.hibernate.type.TimestampTypeDescriptor;

/**
 * Диалект БД (Oracle 10g)
 */
public class Oracle10gCustomDialect extends OracleDialect {
	private static final String LOCK_FORUPDATETIME = "lock.forupdate.time";  // NOSONAR
	
	private static int TYPE_TIMESTAMP_WITH_TIMEZONE = -101;
	private static int TYPE_TIMESTAMP_WITH_LOCAL_TIMEZONE = -102;
	private static int TYPE_BINARY_FLOAT = 100;
	private static int TYPE_BINARY_DOUBLE = 101;

    /**
     * Null means no timeout, so the clause ends in "nowait"; a positive value ends it in "wait n".
     */
    private static Integer forUpdateNum = null;
    
    /**
     * Конструктор
     */
	public Oracle10gCustomDialect() {
		super(DatabaseVersion.make(10));
        SettingService settingService = ServiceUtils.lookup(SettingService.class);
		// An absent or empty setting leaves the current static value untouched, and a non-numeric
		// one such as "abc" fails to parse and is ignored. A value of "5" gives a 5-second wait,
		// while "0" passes through setForUpdateNum and becomes null, i.e. nowait.
		String forUpdateTime = settingService.getContainerSetting(LOCK_FORUPDATETIME);
		try {
            if (forUpdateTime != null && !forUpdateTime.isEmpty()) {
                setForUpdateNum(Integer.parseInt(forUpdateTime));
            }
        } catch (Exception ignored) {
		    // ignore
        }
    }

	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry){
		super.contributeTypes(typeContributions, serviceRegistry);

		// The descriptors below are added after super.contributeTypes, so they replace those
		// registered for the same codes. CHAR, VARCHAR and ROWID are all read through the custom
		// varchar type.
		JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();
		jdbcTypeRegistry.addDescriptor(Types.CHAR, CustomVarcharJdbcType.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.VARCHAR, CustomVarcharJdbcType.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.BOOLEAN, CustomBooleanJdbcType.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.ROWID, CustomVarcharJdbcType.INSTANCE);
		typeContributions.contributeJdbcType(new OracleArrayJdbcType("", ObjectJdbcType.INSTANCE));
		jdbcTypeRegistry.addDescriptor(Types.CLOB, ClobTypeCustomDescriptor.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.BLOB, BlobTypeCustomDescriptor.INSTANCE);
		jdbcTypeRegistry.addDescriptor(TYPE_TIMESTAMP_WITH_TIMEZONE, OffsetTypeDescription.INSTANCE);
		jdbcTypeRegistry.addDescriptor(TYPE_TIMESTAMP_WITH_LOCAL_TIMEZONE, TimestampTypeDescriptor.INSTANCE);
	}

    @Override
    public JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int precision, int scale, JdbcTypeRegistry jdbcTypeRegistry) {
		// Integer-valued numerics such as NUMBER(10) (scale 0) return the registry's NUMERIC
		// descriptor directly; NUMBER(10,2) has scale 2 and goes to the superclass.
		if(jdbcTypeCode == Types.NUMERIC && scale <= 0){
            return jdbcTypeRegistry.getDescriptor(Types.NUMERIC);
        }
		return super.resolveSqlTypeDescriptor(columnTypeName, jdbcTypeCode, precision, scale, jdbcTypeRegistry);
    }

	private String getUpdateNumString() {
        // Example: with forUpdateNum 5 this yields "wait 5", so getForUpdateNowaitString returns "
        // for update wait 5".
        if (forUpdateNum == null) return "nowait";
        return "wait "+forUpdateNum.toString();
    }
    
	@Override
    public String getForUpdateNowaitString() {
		return " for update "+getUpdateNumString();
	}

	@Override
    public String getForUpdateNowaitString(String aliases) {
		// The alias list is inserted between the base for-update string and the wait suffix, e.g.
		// aliases "t1" with no timeout give the base string plus " of t1 nowait".
		return getForUpdateString() + " of " + aliases + " "+getUpdateNumString();
	}
	
	/**
	 * Задаётся время в секундах.устанвливает значение таймаута в forUpdate
	 */
	public static void setForUpdateNum(Integer forUpdateNum) {
		// Zero or negative timeouts, e.g. -3, are stored as null and so produce "nowait"; null
		// itself is kept.
		if (forUpdateNum == null || forUpdateNum > 0) {
			Oracle10gCustomDialect.forUpdateNum = forUpdateNum;
        } else {
			Oracle10gCustomDialect.forUpdateNum = null;
        }			
	}

	/**
	 * Возвращает установленное время в секундах. Null, если элемент не был задан
	 */
	public static Integer getForUpdateNum() {
		return forUpdateNum;
	}

	
	private static final String ALIAS_PLACEHOLDER = "/*___AS___*/";
	private static final String MINUS_PLACEHOLDER = "/*___MINUS___*/";
	private static final String MINUS_KEYWORD = "minus";

	private static final String LISTAGG1_PLACEHOLDER = "/*___LISTAGG1___*/";
	private static final String LISTAGG2_PLACEHOLDER = "/*___LISTAGG2___*/";
	private static final String LISTAGG3_PLACEHOLDER = "/*___LISTAGG3___*/";
	private static final String LISTAGG_KEYWORD = "LISTAGG";

	/**
	 * Заменяет плэйсхолдеры в тексте запроса: ALIAS_PLACEHOLDER удаляется,
	 * MINUS_PLACEHOLDER заменяется на minus, LISTAGG1_PLACEHOLDER — на LISTAGG,
	 * LISTAGG2_PLACEHOLDER и LISTAGG3_PLACEHOLDER удаляются
	 */
	@Override
	public String transformSelectString(String select) {
		if (select.contains(ALIAS_PLACEHOLDER)) {
			select = select.replace(ALIAS_PLACEHOLDER, "");
		}
		if (select.contains(MINUS_PLACEHOLDER)) {
			select = select.replace(MINUS_PLACEHOLDER, MINUS_KEYWORD);
		}
		if (select.contains(LISTAGG1_PLACEHOLDER)) {
			return select
					.replace(LISTAGG1_PLACEHOLDER, LISTAGG_KEYWORD)
					.replace(LISTAGG2_PLACEHOLDER, "")
					.replace(LISTAGG3_PLACEHOLDER, "");
		}
		return select;
	}
	
	@Override
	public SqmMultiTableInsertStrategy getFallbackSqmInsertStrategy(
			EntityMappingType rootEntityDescriptor,
			RuntimeModelCreationContext runtimeModelCreationContext) {
		// Multi-table inserts and mutations are both built from common table expressions, in line
		// with supportsNonQueryWithCTE returning true.
		return new CteInsertStrategy( rootEntityDescriptor, runtimeModelCreationContext );
	}

	@Override
	public SqmMultiTableMutationStrategy getFallbackSqmMutationStrategy(
			EntityMappingType entityDescriptor,
			RuntimeModelCreationContext runtimeModelCreationContext) {
		return new CteMutationStrategy( entityDescriptor, runtimeModelCreationContext );
	}

	@Override
	public boolean supportsNonQueryWithCTE() {
		return true;
	}

	@Override
	public boolean supportsValuesList() {
		return true;
	}
}
