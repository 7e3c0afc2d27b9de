/*
 * Agent-channel worker that exposes a list of RestoredTable results. The list starts empty, and
 * getRestoredTables returns that same instance, so callers read and add to it directly. The worker
 * declares that it does not require authentication.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;
import com.dalralin.backup.server.worker.IAgentWorker;

import java.util.ArrayList;
import java.util.List;

public class DatabaseRestoreTablesWorker extends BasicAgentWorker {
    /**
     * Created once per worker and never replaced, so a reference taken from getRestoredTables
     * always reflects later additions.
     */
    protected List<RestoredTable> restoredTables = new ArrayList<RestoredTable>();

    protected DatabaseRestoreTablesWorker(TaskExecutionContext ctx, AgentChannel chan) {
        super(ctx, chan);
    }

    @Override
    public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {

    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {

    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        return null;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    public List<RestoredTable> getRestoredTables() {
        return restoredTables;
    }
}
