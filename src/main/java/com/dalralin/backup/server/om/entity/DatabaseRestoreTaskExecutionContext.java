package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * Hibernate task execution context information for database restores.
 */
@Entity
public class DatabaseRestoreTaskExecutionContext
        extends RestoreFilesTaskExecutionContext {

    /**
     * Standard java serial version.
     */
    static final long serialVersionUID = 1L;

    /**
     * These are key names for the restore spec and for the database and file restore statistics.
     * Changing a string means entries kept under the old name are no longer found by it.
     */
    public static final String DBRESTORE_SPEC_KEY = "databaseRestoreSpec";
    public static final String DBRESTORE_STATS_KEY = "databaseRestoreStats";
    public static final String FILE_RESTORE_STATS_KEY = "fileRestoreStats";


    /**
     * The restored databases.
     */
    @OneToMany(cascade = CascadeType.ALL)
    protected List<RestoredDatabase> restoredDatabases =
            new ArrayList<RestoredDatabase>();


    /**
     * Default constructor.
     */
    public DatabaseRestoreTaskExecutionContext() {
    }

    /**
     * Constructor assigning task instance and task schedule.
     *
     * @param sourceTaskInstance The source task instance.
     * @param taskScheduleIn     The task schedule.
     */
    public DatabaseRestoreTaskExecutionContext(
            TaskInstance sourceTaskInstance,
            TaskSchedule taskScheduleIn) {
        // The parent constructor does all the setup. This class adds only the restored database
        // list, which starts empty.
        super(sourceTaskInstance, taskScheduleIn);
    }


    /**
     * Returns the restored databases.
     *
     * @return The restored databases.
     */
    public List<RestoredDatabase> getRestoredDatabases() {
        return restoredDatabases;
    }

    /**
     * Sets the restored databases.
     *
     * @param restoredDatabases The restored databases.
     */
    public void setRestoredDatabases(List<RestoredDatabase> restoredDatabases) {
        // The list is stored as given. Unlike RestoredDatabase's setters, this one sets no
        // back-reference on its elements.
        this.restoredDatabases = restoredDatabases;
    }
}
