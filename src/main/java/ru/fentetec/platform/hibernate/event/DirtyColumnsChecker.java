/*
 * Decides, after a post-update event, whether an entity's changed properties include anything
 * beyond columns the event reports as cached. test stores the event, persister, entity name and
 * object predicate in fields, then runs two passes in order. prepareAndAnalyzeDirtyCols turns each
 * dirty property into a ChangedColumn and returns early on an ordinary change.
 * analyzeDirtyStructures then compares component properties sub-field by sub-field, using the
 * per-column not-cached flags from the first pass. Each test call overwrites the fields, so an
 * instance holds one evaluation at a time.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.type.ComponentType;

import ru.fentetec.platform.hibernate.impl.SessionImpl;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class DirtyColumnsChecker implements EventPredicate<Object> {
    private static ILogger logger = Logger.getLogger(DirtyColumnsChecker.class);

    private final static String SYS_COL_SN = "SN";
    private final static String SYS_COL_SU = "SU";
    private final static String SYS_COL_CLSID = "CLASS_ID";
    private final static String SYS_COL_COLID = "COLLECTION_ID";
    private final static String SYS_COL_STATEID = "STATE_ID";
    private final static String SYS_COL_ID = "ID";

    private PostUpdateEvent event;
    private SingleTableEntityPersister persister;
    private String entityName;
    private Predicate<Object> validObjectPredicate;


    /**
     * Rebuilt at the start of each evaluation; it keeps the system and not-cached columns that did
     * not settle the answer alone, for the structure pass to read.
     */
    private List<ChangedColumn> dirtyCols = new ArrayList<>();

    @Override
    public boolean test(AbstractEvent event, Predicate<Object> validObjectPredicate) {
        // These casts limit the checker to post-update events whose persister is a
        // SingleTableEntityPersister; any other kind throws ClassCastException.
        this.event = (PostUpdateEvent) event;
        this.persister = (SingleTableEntityPersister) this.event.getPersister();
        this.entityName = this.event.getEntity().toString();
        this.validObjectPredicate = validObjectPredicate;

        if (prepareAndAnalyzeDirtyCols())
            return true;

        return analyzeDirtyStructures();
    }

    private boolean prepareAndAnalyzeDirtyCols() {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": prepareAndAnalyzeDirtyCols()");

        dirtyCols = new ArrayList<>();
        // For each dirty property: an SN or SU change is ignored. A system column returns true
        // when the event says system columns are cached, and is kept otherwise. A not-cached
        // column is kept, and any other change returns true at once.
        for (int i : this.event.getDirtyProperties()) {
            ChangedColumn col = prepareDirtyCol(i);
            if (!col.isServiced()) {
                if (col.isSystem() || col.isNotCached()) {
                    // для проверки на зачем-то обновленную служебным запросом запись необходимо добавить в dirtyCols, цикл не прервать
                    if (col.isSystem() && this.event.isSystemColumnsCached())
                        return true;
                    dirtyCols.add(col);
                } else return true;
            }
        }
        return false;
    }

    private ChangedColumn prepareDirtyCol(int i) {
        ChangedColumn col = new ChangedColumn();
        col.setColName(persister.getPropertyColumnNames(i));
        col.setNewState(this.event.getState()[i]);
        col.setOldState(this.event.getOldState()[i]);
        // A property counts as a structure when it maps to several columns or the predicate
        // accepts either value.
        col.setStructure(col.getColName() != null && col.getColName().length > 1
                || this.validObjectPredicate.test(col.getNewState())
                || this.validObjectPredicate.test(col.getOldState())
        );
        try {
            // A missing side is filled with a new instance of the other side's class so the
            // component comparison can read both. For example, old null and new Address give old =
            // new Address(). A failure is only printed and leaves the side null.
            if (col.isStructure() && col.getNewState() == null) col.setNewState(col.getOldState().getClass().newInstance());
            if (col.isStructure() && col.getOldState() == null) col.setOldState(col.getNewState().getClass().newInstance());
        } catch (Throwable e) {e.printStackTrace();}

        // System and service flags are only derived for single-column properties, from their one
        // column name.
        if (!col.isStructure()) {
            col.setSystem(isSystemCol(col.getColName()[0]));
            col.setServiced(isServiceCol(col.getColName()[0]));
        }
        col.setNotCached(isNotCachedCol(col));
        col.setProp(persister.getEntityMetamodel().getProperties()[i]);

        if (logger.isDebugEnabled())
            logger.debug(entityName + ": colName = " + String.join(",", col.getColName()) +"; col.Structure = " + col.isStructure() + "; col.System = " + col.isSystem()
                    + "; col.Serviced = " + col.isServiced() + "; col.NotCached = " + col.isNotCached());

        return col;
    }

    private boolean isNotCachedCol(ChangedColumn changedCol) {
        String[] colName = changedCol.getColName();
        boolean res = false;
        if (colName != null && colName.length != 0 && this.event.getNotCachedColumns() != null && this.event.getNotCachedColumns().length != 0) {
            // Example: columns [A, B] with not-cached names [b] give flags [false, true] and a
            // true result. Without a not-cached list, no flags are stored and the result is false.
            boolean[] notCachedColNames = new boolean[colName.length];
            int i=0;
            for (String name : colName) {
                boolean flag = false;
                for (String notCachedName : this.event.getNotCachedColumns()) {
                    if (notCachedName != null && notCachedName.equalsIgnoreCase(name)) {
                        res = true;
                        flag = true;
                        break;
                    }
                }
                notCachedColNames[i++] = flag;
            }
            changedCol.setNotCachedSubs(notCachedColNames);
        }
        return res;
    }

    public static boolean isSystemCol(String colName) {
        if (colName == null) return false;
        String tmp = colName.toUpperCase();
        // The match ignores case, so "id" or "Class_Id" also count as system columns.
        return tmp.equals(SYS_COL_CLSID) || tmp.equals(SYS_COL_COLID) || tmp.equals(SYS_COL_ID) || tmp.equals(SYS_COL_STATEID);
    }

    public static boolean isServiceCol(String colName) {
        if (colName == null) return false;
        String tmp = colName.toUpperCase();
        return tmp.equals(SYS_COL_SN) || tmp.equals(SYS_COL_SU);
    }

    private boolean analyzeDirtyStructures() {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": analyzeDirtyStructures()");

        for (ChangedColumn col : dirtyCols) {
            if (col.isStructure()) {
                if (analyzeDirtyStructure(col))
                    return true;
            }
        }
        return false;
    }

    private boolean analyzeDirtyStructure(ChangedColumn col) {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": analyzeDirtyStructure() " + String.join(",", col.getColName()));

        // A structure that is not a Hibernate component cannot be compared field by field, so it
        // counts as changed.
        if (!(col.getProp().getType() instanceof ComponentType)) return true;
        ComponentType compType = (ComponentType) col.getProp().getType();
        Object[] oldValues = compType.getPropertyValues(col.getOldState());
        Object[] newValues = compType.getPropertyValues(col.getNewState());
        SessionImplementor sessionImplementor = ((SessionImpl) event.getSession()).getHibernateSessionWrapper();

        // The not-cached flags are per column: loc is the first column of field i.
        for (int i = 0, loc = 0; i < oldValues.length; i++) {
            // Example: sub-field spans 1, 2, 1 give loc values 0, 1 and 3. A multi-column
            // sub-field is compared with every column checkable, but only its first column's
            // not-cached flag decides whether its change counts.
            int len = compType.getSubtypes()[i].getColumnSpan(sessionImplementor.getFactory());
            if (len <= 1) {
                boolean dirty = compType.getSubtypes()[i].isDirty(oldValues[i], newValues[i], sessionImplementor);
                if (dirty && !col.getNotCachedSubs()[loc]) {
                    if (logger.isDebugEnabled())
                        logger.debug(entityName + ": analyzeDirtyStructure(): dirty = " + dirty + "; compType.getPropertyNames()[" + i + "] = " + compType.getPropertyNames()[i] + "; col.getNotCachedsubs()[" + loc + "] = " + col.getNotCachedSubs()[loc]);
                    return true;
                }
            } else {
                boolean[] checkable = new boolean[len];
                Arrays.fill(checkable, true);
                boolean dirty = compType.getSubtypes()[i].isDirty(oldValues[i], newValues[i], checkable, sessionImplementor);
                if (dirty && !col.getNotCachedSubs()[loc]) {
                    if (logger.isDebugEnabled())
                        logger.debug(entityName + ": analyzeDirtyStructure(): dirty = " + dirty + "; compType.getPropertyNames()[" + i + "] = " + compType.getPropertyNames()[i] + "; col.getNotCachedsubs()[" + loc + "] = " + col.getNotCachedSubs()[loc]);
                    return true;
                }
            }
            loc += len;
        }
        return false;
    }
}
