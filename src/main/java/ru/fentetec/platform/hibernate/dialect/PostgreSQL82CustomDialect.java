/*
 * A PostgreSQL dialect that registers custom JDBC type descriptors and rewrites SQL text.
 * contributeTypes replaces the standard descriptors for numbers, strings, booleans, dates,
 * timestamps and LOBs. transformSelectString turns marker comments in a statement into PostgreSQL
 * syntax: lock table lists, = any( ) membership tests, removal of the INTO column list,
 * STRING_AGG, casts to text, and the recursive, as, no key and except keywords. Each rewrite runs
 * in a fixed order on the text it is given.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.query.spi.QueryEngine;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.BasicTypeRegistry;
import org.hibernate.type.NullTypePg;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.hibernate.type.spi.TypeConfiguration;

import ru.fentetec.platform.hibernate.type.CustomBooleanJdbcType;
import ru.fentetec.platform.hibernate.type.CustomVarcharJdbcType;

public class PostgreSQL82CustomDialect extends PostgreSQLDialect {

    private static final String RECURSIVE_PLACEHOLDER = "/*___RECURSIVE___*/";
    private static final String ALIAS_PLACEHOLDER = "/*___AS___*/";
    private static final String ALIAS_KEYWORD = "as";
    private static final String RECURSIVE_KEYWORD = "recursive";

    /**
     * Captures, lazily, the text between the IS MEMBER OF open and close markers in group member;
     * one optional whitespace is allowed before the open marker and after the close marker.
     */
    private static final String MEMBER_PLACEHOLDER = "(\\s?/\\*IS MEMBER OF\\+\\*/(?<member>.+?)/\\*IS MEMBER OF-\\*/(\\s?))";

    /**
     * The section needs whitespace before it, and whitespace or the end of the text after it.
     */
    private static final String INTO = "(?<into>\\s+/\\*INTO\\+\\*/(?<columns>.+)/\\*INTO-\\*/(\\s+|$))";

    private static final String LOCK = "(?<lock>\\s+/\\*LOCK\\+\\*/(?<columns>.+)/\\*LOCK-\\*/(\\s+|$))";
    /**
     * Picks the qualifier before a dot in a whitespace-preceded token: in ' a.id, b.id' it
     * captures a and b.
     */
    private static final String LOCK_TABLE = "(?:\\s+)(?<table>[\\S&&[^.]]+)(?:\\.)";

    private static final String NO_KEY_PLACEHOLDER = "/*__NO_KEY__*/ ";
    private static final String NO_KEY = "no key ";

    private static final String MINUS_PLACEHOLDER = "/*___MINUS___*/";
    private static final String MINUS_KEYWORD = "except";

    public PostgreSQL82CustomDialect() {
        super(DatabaseVersion.make(9, 5));
    }

    @Override
    public void initializeFunctionRegistry(QueryEngine queryEngine) {
        super.initializeFunctionRegistry(queryEngine);
        TypeConfiguration typeConfiguration = queryEngine.getTypeConfiguration();

        BasicTypeRegistry basicTypeRegistry = typeConfiguration.getBasicTypeRegistry();
        // Registered after the base functions, so the key null resolves to NullTypePg.
        basicTypeRegistry.register( NullTypePg.INSTANCE, "null");
    }

    @Override
    public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
        super.contributeTypes(typeContributions, serviceRegistry);
        JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();

        // для работы с NUMBER
        JdbcType bigDecimalJdbcType = jdbcTypeRegistry.getDescriptor(Types.NUMERIC);
        jdbcTypeRegistry.addDescriptor( Types.BIGINT, bigDecimalJdbcType );
        jdbcTypeRegistry.addDescriptor( Types.INTEGER, bigDecimalJdbcType );

        // строковые типы
        jdbcTypeRegistry.addDescriptor( Types.CHAR, CustomVarcharJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor( Types.VARCHAR, CustomVarcharJdbcType.INSTANCE);

        // BOOLEAN
        jdbcTypeRegistry.addDescriptor( Types.BOOLEAN, CustomBooleanJdbcType.INSTANCE);

        // для работы с DATE и TIMESTAMP
        jdbcTypeRegistry.addDescriptor( Types.DATE, LocalDatePgTypeDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor( Types.TIMESTAMP, TimestampPgTypeDescriptor.INSTANCE);

        // LOBs
        jdbcTypeRegistry.addDescriptor(Types.CLOB, ClobToVarcharTypeCustomDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.BLOB, BlobToByteaTypeCustomDescriptor.INSTANCE);
    }

    private static final Pattern castTextPattern = Pattern.compile("OBJECT_ID=(?<id>.+)\\/\\*\"CAST-TEXT\"\\*\\/");
    /**
     * Group tail is the text between the second and third LISTAGG markers.
     */
    private static final Pattern listaggPattern = Pattern.compile("\\/\\*___LISTAGG1___\\*\\/.+\\/\\*___LISTAGG2___\\*\\/(?<tail>.+)\\/\\*___LISTAGG3___\\*\\/");
    /**
     * Group within is the ') within group (' that gets removed, leaving the order by clause in
     * place.
     */
    private static final Pattern withinPattern = Pattern.compile("(?<within>\\) within group \\()order by .*\\)");

    @Override
    public String transformSelectString(String select) {
        // The rewrites run in this order: lock, member, into, listagg, cast. The plain keyword
        // placeholders come last. Each rewrite but INTO replaces text across the whole statement.
        String transformedSelect = super.transformSelectString(select);

        transformedSelect = replaceLock(transformedSelect);

        transformedSelect = replaceIsMemberOf(transformedSelect);

        transformedSelect = replaceReturningInto(transformedSelect);

        transformedSelect = replaceListagg(transformedSelect);

        transformedSelect = replaceIsCastText(transformedSelect);

        if (transformedSelect.contains(RECURSIVE_PLACEHOLDER)) {
            transformedSelect = transformedSelect.replace(RECURSIVE_PLACEHOLDER, RECURSIVE_KEYWORD );
        }

        if (select.contains(ALIAS_PLACEHOLDER)) {
            transformedSelect = transformedSelect.replace(ALIAS_PLACEHOLDER, ALIAS_KEYWORD); // подмена плэйсхолдера на ключевое слово AS
        }

        if (transformedSelect.contains(NO_KEY_PLACEHOLDER)) {
            transformedSelect = transformedSelect.replace(NO_KEY_PLACEHOLDER, NO_KEY); // подмена плэйсхолдера на ключевое слово NO KEY
        }
        if (transformedSelect.contains(MINUS_PLACEHOLDER)) {
            transformedSelect = transformedSelect.replace(MINUS_PLACEHOLDER, MINUS_KEYWORD); // подмена плэйсхолдера на ключевое слово except
        }

        return transformedSelect;
    }

    private String replaceIsCastText(String select) {
        Matcher matcherCastText = castTextPattern.matcher(select);
        // The matcher scans the unchanged input while replacements go to the updated copy. Each
        // whole match gets its id cast: OBJECT_ID=t.id followed by the marker becomes
        // OBJECT_ID=cast (t.id as text), with the marker kept.
        while (matcherCastText.find()){
            String idFull = matcherCastText.group();
            String id = matcherCastText.group("id");
            String idReplace = "cast (" + id + " as text)";
            String idFullReplace = idFull.replace(id, idReplace);
            select = select.replace(idFull, idFullReplace);
        }
        return select;
    }

    private String replaceIsMemberOf(String select) {
        Matcher matcherMember = Pattern.compile(MEMBER_PLACEHOLDER).matcher(select);
        String MEMBER = "member";
        String NOT_MEMBER = "not member";

        while (matcherMember.find()){
            String memberText = matcherMember.group(MEMBER);
            String notMemberText = memberText;
            // With not member, every 'not ' is removed and 'not' is put in front, so ' x not
            // member y' becomes 'not x member y'.
            if (memberText != null && memberText.contains(NOT_MEMBER)){
                int index = memberText.indexOf(NOT_MEMBER);
                notMemberText = "not".concat(memberText.substring(0,index).concat(memberText.substring(index)).replace("not ", ""));
            }
            // Each member becomes '= any(' and a closing parenthesis is appended, so 'not x member
            // y' ends as 'not x = any( y)'; the markers stay in the text.
            String anyText = notMemberText != null && notMemberText.contains(MEMBER) ?  notMemberText.replace(MEMBER, "= any(").concat(")") : notMemberText;

            // Every occurrence of the same member text in the statement is replaced, not only this
            // match.
            select = select.replace(memberText, anyText);
        }
        return select;
    }

    private String replaceLock(String select) {
        Matcher matcherLock = Pattern.compile(LOCK).matcher(select);
        // Only the first LOCK section is read; without one, the statement is returned unchanged.
        if (!matcherLock.find()){
            return select;
        }

        String lockText = matcherLock.group("lock");
        String columns = matcherLock.group("columns");

        if (lockText == null || columns == null) {
            return select;
        }

        Matcher matcherLockTables = Pattern.compile(LOCK_TABLE).matcher(columns);
        Set<String> tables = new HashSet<>();
        while (matcherLockTables.find()) {
            if (matcherLockTables.group("table") != null) {
                tables.add(matcherLockTables.group("table"));
            }
        }
        // The set drops repeated tables, and its iteration order decides the join order, so '
        // a.id, b.id, a.x' gives a and b in no fixed order.
        String lockTables = !tables.isEmpty() ? String.join(",", tables) : "";
        // The whole section, markers and leading whitespace included, becomes the table list
        // padded with one space on each side; with no qualifiers it becomes two spaces.
        return select.replace(lockText, " ".concat(lockTables).concat(" "));
    }

    private String replaceReturningInto(String sql) {
        Matcher matcherInto = Pattern.compile(INTO).matcher(sql);
        if (!matcherInto.find()){
            return sql;
        }

        String columns = matcherInto.group("columns");

        if (columns == null) {
            return sql;
        }

        return sql.substring(0, matcherInto.start("columns")) + sql.substring(matcherInto.end("columns"));
    }

    public String replaceListagg(String select) {
        Matcher matcherListagg = listaggPattern.matcher(select);
        if (!matcherListagg.find()){
            return select;
        }

        String tailText = matcherListagg.group("tail");

        if (tailText != null) {
            // Whitespace runs are collapsed to single spaces, but the new tail is used only when a
            // within group clause is found.
            String tailReplaceText = tailText.replaceAll("\\s+", " ");
            Matcher matcherWithin = withinPattern.matcher(tailText);
            if (matcherWithin.find()){
                // The tail 'x) within group (order by y)' becomes 'x order by y)'.
                tailReplaceText = tailReplaceText.replace(matcherWithin.group("within"), " ");

                select = select.replace(tailText,tailReplaceText);
            }
        }

        // STRING_AGG replaces the first marker and the other two become spaces; this runs only
        // when the LISTAGG pattern matched.
        return select.replace("/*___LISTAGG1___*/", "STRING_AGG")
                .replace("/*___LISTAGG2___*/", " ")
                .replace("/*___LISTAGG3___*/", " ");
    }
}
