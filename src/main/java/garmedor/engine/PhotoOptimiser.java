package garmedor.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Replaces the photos stored in a source by smaller copies, so every download is smaller.
 *
 * If a backup directory is given, the original photo is saved there before it is replaced.
 *
 * Runs one source at a time, as a daemon thread with minimum priority. It only changes a photo where its
 * length is still exactly what was read, under the matching key, so it never overwrites a photo that was
 * changed in the meantime. After five failures without a single replaced photo the run stops.
 */
final class PhotoOptimiser {
    /**
     * Only static members; the class is never instantiated.
     */
    private PhotoOptimiser() {
    }

    /**
     * Written by the single worker thread while a run is going and read from any thread through
     * status(). The counters keep their last values after a run until the next start resets them.
     */
    static volatile boolean running;
    static volatile int done;
    static volatile int total;
    static volatile int replaced;
    static volatile int skipped;
    static volatile int failed;
    static volatile long savedBytes;
    static volatile String source = "";
    static volatile String lastError = "";

    /** The latest offer, and where it should go. */
    private static List<Object[]> offered = new ArrayList<>();
    private static String[] offeredTo = new String[0];

    /**
     * Each call replaces the previous offer outright. Each row is {key, original length as Long,
     * smaller bytes}, and the same layout is read back by offeredStats() and run().
     */
    static synchronized void offer(List<Object[]> photos, String url, String dbType, String user, String pass,
            String table, String keyColumn, String photoColumn, String name) {
        offered = photos;
        offeredTo = new String[]{url, dbType, user, pass, table, keyColumn, photoColumn, name};
    }

    /** Photos waiting and the download sizes before and after replacing them. */
    static synchronized long[] offeredStats() {
        long blobs = 0, after = 0;
        for (Object[] p : offered) {
            blobs += ((long) p[1]);
            after += ((byte[]) p[2]).length;
        }
        return new long[]{offered.size(), blobs, after};
    }

    /** Apply the last offer. */
    static synchronized boolean startOffered(String backupDir) {
        // offeredTo has fewer than 8 entries only before the first offer.
        if (running || offered.isEmpty() || offeredTo.length < 8
                || DbTools.isSqlite(offeredTo[1]) || offeredTo[6].isEmpty()) {
            return false;
        }
        String[] w = offeredTo;
        List<Object[]> photos = offered;
        // The offer is taken off before starting, so the same list can't be applied twice.
        offered = new ArrayList<>();
        start(w[0], w[1], w[2], w[3], w[4], w[5], w[6], photos, w[7], backupDir);
        return true;
    }

    static synchronized void start(String url, String dbType, String user, String pass, String table,
            String keyColumn, String photoColumn, List<Object[]> photos, String name, String backupDir) {
        // Does nothing for SQLite sources, an empty photo column or an empty list, or while
        // another run is going.
        if (running || photos.isEmpty() || DbTools.isSqlite(dbType) || photoColumn.isEmpty()) {
            return;
        }
        // Set under the class lock before the thread exists, so a second start() or startOffered()
        // sees it at once.
        running = true;
        done = 0;
        replaced = 0;
        skipped = 0;
        failed = 0;
        savedBytes = 0;
        lastError = "";
        total = photos.size();
        source = name == null ? "" : name;
        Thread t = new Thread(() -> {
            long began = System.currentTimeMillis();
            try {
                run(url, dbType, user, pass, table, keyColumn, photoColumn, photos,
                        backupDir == null ? "" : backupDir);
            } catch (Throwable e) {
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                Diagnostics.write("[Photos] saving the smaller photos to " + source + " stopped: " + lastError);
            } finally {
                Diagnostics.write("[Photos] " + source + ": " + replaced + " photo(s) replaced by smaller copies ("
                        + DbTools.mb(savedBytes) + " less to download), " + skipped
                        + " changed meanwhile (left as they are), " + failed + " failed, in "
                        + (System.currentTimeMillis() - began) / 1000 + " s"
                        + (backupDir != null && !backupDir.isEmpty() ? " - originals in " + backupDir : ""));
                // Cleared in finally so a run that threw doesn't block later starts.
                running = false;
            }
        }, "photo-optimise");
        // A daemon thread won't keep the JVM alive, so a run still going at exit is simply
        // abandoned.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Does the work on the calling thread. */
    static void run(String url, String dbType, String user, String pass, String table, String keyColumn,
            String photoColumn, List<Object[]> photos, String backupDir) throws Exception {
        DbTools.WritePlan plan = DbTools.plan(table);
        if (!plan.reason.isEmpty()) {
            throw new IllegalStateException("the source can't be changed: " + plan.reason);
        }
        try (Connection con = DbTools.open(url, dbType, user, pass, false)) {
            Set<String> cols = plan.star ? DbTools.tableColumns(con, plan, dbType) : null;
            String key = DbTools.colFor(plan, keyColumn, dbType, cols);
            String photo = DbTools.colFor(plan, photoColumn, dbType, cols);
            if (key == null || photo == null) {
                throw new IllegalStateException("the key or photo isn't a column of " + plan.table);
            }
            if (!DbTools.binaryColumn(con, plan, dbType, photo)) {
                throw new IllegalStateException("the photo column holds no pictures");
            }
            // A change is only done where the photo's length is still what was read.
            String where = DbTools.keyWhere(key, dbType, "x");
            // Matches zero rows if the key is gone or the stored length differs from the length
            // read earlier. Such a row is then counted as skipped, not failed.
            String set = "UPDATE " + plan.table + " SET " + photo + " = ? WHERE " + where
                    + " AND " + DbTools.lengthExpr(dbType, photo) + " = ?";
            String read = "SELECT " + photo + " FROM " + plan.table + " WHERE " + where;
            try (PreparedStatement upd = con.prepareStatement(set);
                    PreparedStatement rd = con.prepareStatement(read)) {
                for (Object[] row : photos) {
                    String ref = String.valueOf(row[0]);
                    long blobLen = (Long) row[1];
                    byte[] small = (byte[]) row[2];
                    try {
                        boolean wrote = true;
                        // The original is saved first; a photo that changed meanwhile or couldn't be saved is left alone.
                        if (!backupDir.isEmpty()) {
                            // The same key and length check is done here, so a photo is never
                            // backed up and then replaced if it changed.
                            DbTools.bindKey(rd, 1, dbType, ref);
                            byte[] full;
                            try (ResultSet r = rd.executeQuery()) {
                                full = r.next() ? r.getBytes(1) : null;
                            }
                            wrote = full != null && full.length == blobLen
                                    && DbTools.keepOriginal(backupDir, ref, full);
                        }
                        if (wrote) {
                            upd.setBytes(1, small);
                            // bindKey returns the next free parameter index, which takes the
                            // expected length.
                            upd.setLong(DbTools.bindKey(upd, 2, dbType, ref), blobLen);
                            wrote = upd.executeUpdate() > 0;
                        }
                        if (wrote) {
                            replaced++;
                            // For example, a 200000-byte photo replaced by 50000 bytes adds
                            // 150000.
                            savedBytes += blobLen - small.length;
                        } else {
                            skipped++;
                        }
                    } catch (Exception e) {
                        failed++;
                        lastError = e.getMessage();
                        // Five failures without any success: stop rather than fail the same way for every photo.
                        if (failed >= 5 && replaced == 0) {
                            throw e;
                        }
                    }
                    // Counts skipped and failed rows too, so done reaches total unless the run
                    // stopped early.
                    done++;
                }
            }
        }
    }

    /** running, done, total, replaced, skipped, failed, saved bytes, source, last error. */
    static List<Object> status() {
        // The order is fixed; callers read the entries by position.
        return new ArrayList<>(Arrays.asList(running, done, total, replaced, skipped, failed, savedBytes, source, lastError));
    }
}
