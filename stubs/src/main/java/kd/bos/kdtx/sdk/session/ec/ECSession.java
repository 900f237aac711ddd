/*
 * Stand-in for the host platform: one distributed transaction (eventual consistency). Its tasks are
 * registered while the local transaction runs and run when it has committed (at once when there is
 * no local transaction). A task's service is the EventualConsistencyService subclass whose simple
 * name is the registered service name (case aside) in package kd.<cloud>.<app> or below; it is made
 * and its execute(param, option) called. The business ids stay held (TxCheckUtil) until every task
 * has run without error; a task that fails is logged and keeps them held, as a pending transaction
 * would. A service that no class answers to is logged and skipped. Callbacks run last.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Store;

public class ECSession {

    private static final Log LOG = LogFactory.getLog(ECSession.class);
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    private final long xid = Store.nextId();
    private final String name;
    private final boolean inTx;
    private String businessType = "";
    private boolean async;
    private boolean ended;
    private final List<Object[]> tasks = new ArrayList<>();
    private final List<DtxBranch> branches = new ArrayList<>();
    private final Map<String, DTXCallback> callbacks = new LinkedHashMap<>();

    ECSession(String name) {
        this.name = name;
        this.inTx = TX.inTX();
        if (inTx) {
            TX.addCommitListener(rollbacked -> end(!rollbacked));
        }
    }

    public boolean isEnded() {
        return ended;
    }

    /** Async or not, the tasks run after the commit here (at once outside a transaction). */
    void setAsync(boolean async) {
        this.async = async;
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /** Holds these business ids for this transaction (in place of any held before). */
    void setBusinessInfo(List<String> ids) {
        DB.update(DBRoute.basedata, "delete from T_KDTX_BusinessLock where FXID = ?", new Object[]{xid});
        for (String id : ids) {
            DB.update(DBRoute.basedata, "insert into T_KDTX_BusinessLock (FXID, FBusinessType, FBusinessID) values (?, ?, ?)",
                    new Object[]{xid, businessType, id});
        }
    }

    void register(String cloud, String app, String service, Object param, Object option) {
        tasks.add(new Object[]{cloud, app, service, param, option});
        if (!inTx) {
            runTasks();
        }
    }

    void setCallback(String key, DTXCallback callback) {
        callbacks.put(key, callback);
        if (!inTx) {
            callback(callback, true);
        }
    }

    /** The local transaction ended: on commit the tasks run, on rollback they are dropped. */
    private void end(boolean committed) {
        ended = true;
        if (committed) {
            runTasks();
        } else {
            tasks.clear();
            release();
        }
        callbacks.values().forEach(c -> callback(c, committed));
    }

    private void runTasks() {
        boolean allDone = branches.stream().allMatch(DtxBranch::isSuccess);
        for (Object[] task : tasks) {
            String service = (String) task[2];
            Class<?> type = service(String.valueOf(task[0]), String.valueOf(task[1]), service);
            if (type == null) {
                LOG.warn("kdtx: no service class for " + task[0] + "." + task[1] + "." + service + "; task skipped");
                branches.add(new DtxBranch(service, null, true));
                continue;
            }
            try {
                EventualConsistencyService instance = (EventualConsistencyService) type.getDeclaredConstructor().newInstance();
                DtxResponse response = instance.execute(task[3], task[4]);
                branches.add(new DtxBranch(service, response, true));
            } catch (Exception e) {
                LOG.error("kdtx: task " + service + " of " + name + " failed; its business ids stay held", e);
                branches.add(new DtxBranch(service, null, false));
                allDone = false;
            }
        }
        tasks.clear();
        if (allDone) {
            release();
        }
    }

    private void release() {
        DB.update(DBRoute.basedata, "delete from T_KDTX_BusinessLock where FXID = ?", new Object[]{xid});
    }

    private void callback(DTXCallback callback, boolean committed) {
        try {
            callback.callback(new DtxResult(new DtxGlobalResult(committed), new ArrayList<>(branches)));
        } catch (RuntimeException e) {
            LOG.error("kdtx: callback of " + name + " failed", e);
        }
    }

    /** The service class: an EventualConsistencyService named so under kd/<cloud>/<app>. */
    private static synchronized Class<?> service(String cloud, String app, String service) {
        String key = cloud + "." + app + "." + service;
        if (SERVICES.containsKey(key)) {
            return SERVICES.get(key);
        }
        String base = "kd/" + cloud + "/" + app;
        String file = service + ".class";
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = ECSession.class.getClassLoader().getResources(base);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> paths = Files.walk(root)) {
                        paths.filter(p -> p.getFileName().toString().equalsIgnoreCase(file))
                                .forEach(p -> found.add(base + "/" + root.relativize(p).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry entry : java.util.Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String entryName = entry.getName();
                        if (entryName.startsWith(base + "/") && entryName.toLowerCase().endsWith("/" + file.toLowerCase())) {
                            found.add(entryName);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOG.error("kdtx: looking for service " + key + " failed", e);
        }
        Class<?> type = null;
        for (String path : found) {
            try {
                Class<?> candidate = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'));
                if (EventualConsistencyService.class.isAssignableFrom(candidate)) {
                    type = candidate;
                    break;
                }
            } catch (ClassNotFoundException e) {
                // not loadable: look on
            }
        }
        SERVICES.put(key, type);
        return type;
    }
}
