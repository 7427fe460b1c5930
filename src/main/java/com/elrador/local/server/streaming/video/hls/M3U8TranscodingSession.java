/*
 * Coordinates on-demand HLS segment transcoding for one video file at a time. A static registry
 * keeps one session per file id, and fetching a session terminates every other session. Each
 * incoming segment request is matched to a Profile (a set of transcode parameters) and given any
 * already produced segment that fits. It is then either served at once or queued. A single
 * background TranscodingThread per session repeatedly asks the session for the most urgent
 * segment, runs an M3U8Transcoder from that point, and hands back each produced file; this serves
 * waiting requests and picks the next job. Profile state shares the session's monitor, callers
 * block in Request.getFile until that request is served or terminated, and transcoded directories
 * are deleted once the session is inactive and no handed-out request is still held.
 */
package com.elrador.local.server.streaming.video.hls;

import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.util.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class M3U8TranscodingSession {
    public static final int PLAY_SEGMENT_LENGTH = 5;
    public static final int DOWNLOAD_SEGMENT_LENGTH = 20;

    private static final Log log =
            LogFactory.getLog("com.elrador.local.server.streaming.M3U8TranscodingSession");

    /**
     * Guarded by synchronizing on the map itself; entries are added only by getSession, which
     * first terminates and drops every session except the one it returns.
     */
    private final static Map<Long, M3U8TranscodingSession> sessions =
            new HashMap<Long, M3U8TranscodingSession>();


    public static M3U8TranscodingSession getSession(LocalServerFile lsf, boolean forceNew) {
        //A transcoding session manages (via background threads) the transcoding of a title.

        synchronized (sessions)
        {
            // With forceNew the lookup is skipped, so stopOthers(null) terminates every session,
            // including an existing one for this same file, and a fresh session replaces it in the
            // map.
            M3U8TranscodingSession ts = forceNew ? null : sessions.get(lsf.getId());
            stopOthers(ts);
            if (ts == null) {
                ts = new M3U8TranscodingSession(lsf);
                sessions.put(lsf.getId(), ts);
            }
            return ts;
        }
    }
    public static void stopOthers(M3U8TranscodingSession ts)
    {
        synchronized (sessions)
        {
            for (Map.Entry<Long, M3U8TranscodingSession> e : sessions.entrySet())
            {
                if (e.getValue() != ts) {
                    // Terminating marks that session inactive and serves its queued requests
                    // empty; its files are deleted now or when its last held request is released.
                    e.getValue().terminate();
                    sessions.remove(e.getKey());
                }
            }
        }
    }

    private final LocalServerFile lsf;
    /**
     * Set to false only by terminate; after that lookups return null and the thread is handed no
     * further requests.
     */
    private Boolean active = true;
    /**
     * Counts requests handed out by getRequestForMediaRequest and not yet released; transcoded
     * directories are kept while it is above zero.
     */
    private int fileRetainCount = 0;
    private final List<Profile> profiles = new ArrayList<M3U8TranscodingSession.Profile>();
    /**
     * Every per-run output directory created by the thread, all deleted together by
     * deleteTranscodedFiles.
     */
    private final List<File> directories = new ArrayList<File>();

    // Active profile is the profile that was most recently requested
    private Profile activeProfile = null;
    // Active request is the request that is being serviced
    private Request activeRequest = null;

    // Profiles in order of their most recent use.
    private final List<Profile> profileUsage = new ArrayList<M3U8TranscodingSession.Profile>();

    // The transcoding thread (or null, if none is running) and the queue/list of
    // requests that need to be serviced.
    private TranscodingThread thread = null;
    /**
     * Worked from its head while it forms a contiguous run, otherwise from its tail; flushQueue
     * replaces the list rather than editing it.
     */
    private LinkedList<Request> requestQueue = new LinkedList<M3U8TranscodingSession.Request>();

    public M3U8TranscodingSession(LocalServerFile lsf) {
        super();
        this.lsf = lsf;
    }

    public LocalServerFile getLsf()
    {
        return lsf;
    }


    public synchronized Profile getTranscodeProfile(MediaRequest req)
    {
        if (!active)
            return null;

        // The first profile whose transcode parameters match is reused; profiles are never
        // removed, so each distinct parameter set stays for the session's lifetime.
        for (Profile profile : profiles) {
            if (profile.transcodeProfileMatches(req))
                return profile;
        }
        // The session itself is passed as the lock object, so Profile's synchronized blocks share
        // this session's monitor.
        Profile newProfile = new Profile(this, req, lsf);
        profiles.add(newProfile);
        return newProfile;
    }

    public synchronized void updateActiveProfile(Profile profile)
    {
        if (!active)
            return;

        int index = this.profileUsage.indexOf(profile);
        // A profile becomes active only when it is new or already the most recent, so switching
        // takes two consecutive requests. Example: usage [A,B] with B active; a request for A
        // finds index 0, leaves B active and reorders to [B,A]; a second request for A finds index
        // 1, the last, and makes A active.
        if (index == -1 || index == this.profileUsage.size()-1) {
            this.activeProfile = profile;
        }

        if (index >= 0) {
            this.profileUsage.remove(index);
        }
        this.profileUsage.add(profile);
    }

    public synchronized List<VideoSegment> getCompatibleSegments(Request newReq)
    {
        if (!active)
            return null;

        List<VideoSegment> compatible = new ArrayList<M3U8TranscodingSession.VideoSegment>();
        // Every profile is asked, the request's own included; a profile contributes only when it
        // fits the request and already holds a file at that index.
        for (Profile p : profiles) {
            VideoSegment vs = p.getCompatibleSegment(newReq);
            if (vs != null)
            {
                compatible.add(vs);
            }
        }
        return compatible;
    }

    public synchronized Boolean isQueueContiguous(Request topOfQueue)
    {
        // If either side of our queued range is not contiguous
        // i.e. [activeProfile,active ] ----------- [ topOfQueue, lastQueued ]
        //    or [activeProfile,activeX] ---(gap)-- [ toq, lQ] ---(gap)--- [ ???, ??? ]
        //    or [activeProfile,active ] ---(gap)-- [ toq, lQ]

        Request from = activeRequest;
        // With no active request the run starts at the queue head; an empty queue is trivially
        // contiguous.
        if (from == null) {
            if (requestQueue.size() > 0)
                from = requestQueue.getFirst();
            else
                return true;

            // A synthetic request one segment before the head is built so the loop below accepts
            // the head as its first expected entry.
            from = new Request(from.getProfile(), from.getSegment() - 1, null);
        }
        int expected = from.getSegment() + 1;
        for (Request req : requestQueue) {
            if (req.getSegment() == expected
                    && req.getProfile() == from.getProfile()) {
                expected++;
            } else
                return false;
        }
        // Example: active A:4 and queue [A:5, A:6] leave expected at 7, so topOfQueue A:7 gives
        // true while A:9 or B:7 gives false.
        return topOfQueue == null || (topOfQueue.getSegment() == expected
                && topOfQueue.getProfile() == from.getProfile());
    }

    public synchronized void flushQueue(Boolean nativeOnly, Boolean keepLast)
    {
        LinkedList<Request> newList = new LinkedList<M3U8TranscodingSession.Request>();
        for (Request r : requestQueue) {
            // nativeOnly serves requests that hold a file from their own profile that is not an
            // estimate; otherwise any request holding any file is served. keepLast holds back the
            // queue's last entry, and unserved requests keep their order.
            if (((nativeOnly && r.hasNative())
                    || (!nativeOnly && r.hasCompatible())) && !(keepLast && r == requestQueue.getLast())) {
                r.serve();
            } else
                newList.add(r);
        }
        requestQueue = newList;
    }

    public synchronized void queueRequest(Request fr)
    {
        log.debug(String.format("MXH- Queuing [%s](?):[%d]", lsf.getName(), fr.getSegment()));
        // A thread is started only when none owns the slot; a running thread picks the new entry
        // up the next time it selects work.
        if (active) {
            requestQueue.addLast(fr);
            if (thread == null) {
                startThread();
            }
        }
        int i=0;
        for (Request r : requestQueue) {
            log.debug(String.format("MXH- Queue[%d]: Segment (%d)", i, r.getSegment()));
            i++;
        }
    }

    public synchronized Request getRequestForMediaRequest(MediaRequest request)
    {
        if (!active)
            return null;

        Profile profile = getTranscodeProfile(request);
        if (profile == null)
            return null;

        // Counted before anything can be served; every non-null return must be matched by
        // releaseRequest, or the files are never deleted.
        fileRetainCount++;

        updateActiveProfile(profile);
        // Records the playback position, so implicit transcoding of the remaining segments starts
        // from here.
        profile.setLastRequest(request.getSegment());
        Request fileRequest = new Request(profile, request.getSegment(), request);
        for (VideoSegment vs : getCompatibleSegments(fileRequest)) {
            fileRequest.addSegment(vs);
        }

        // A native file always wins; queuing is preferred over serving an estimate while the queue
        // stays contiguous, because a contiguous queue is worked from its head.
        if (fileRequest.hasNative()) {
            // Native file, we can just serve it
            fileRequest.serve();
        } else if (isQueueContiguous(fileRequest)) {
            // nothing available, but no gaps in queue
            queueRequest(fileRequest);
        } else if (fileRequest.hasEstimate()) {
            // estimate file: serves to move things along, doesn't block
            fileRequest.serve();
        } else {
            // Gap in queue and no estimate: serve whatever is already compatible
            // and queue this request.
            flushQueue(false, false);

            // After flushQueue(false, false) only requests with no file at all remain; appending
            // this one leaves the queue broken, so the thread takes this newest entry next.
            queueRequest(fileRequest);
        }
        return fileRequest;
    }

    public synchronized void releaseRequest(Request fileRequest)
    {
        if (fileRequest == null)
            return;

        fileRetainCount--;

        // Deletion waits for the last release after terminate, so a response still streaming a
        // file keeps its directory.
        if (!active && fileRetainCount <= 0)
            deleteTranscodedFiles();
    }

    public Request makeRequestToComplete(Profile p, int s)
    {
        // If the predecessor is not terminal, request the predecessor first.
        if (p.hasNonTerminalPredecessor(s))
            s--;
        return new Request(p, s, null);
    }

    public synchronized Request calcMostUrgentRequest()
    {
        if (requestQueue.size() > 0) // If there are files queued up
        {
            // With a broken queue the most recently queued request is taken instead of the head.
            if (isQueueContiguous(null))
                return requestQueue.getFirst(); // Return the first segment in the queue if everything's contiguous
            else
                return requestQueue.getLast(); // Otherwise return the last
        }
        else if (activeRequest != null // If there is a running job
                && !activeRequest.getProfile().isSegmentComplete(activeRequest.getSegment()+1))
        {
            // Extending the running job by one segment keeps the thread's inner loop contiguous,
            // so the same transcoder keeps running.
            Profile p = activeRequest.getProfile();
            int s = activeRequest.getSegment();
            return new Request(p, s+1, null);
        }
        else if (activeRequest != null // If there is a running job
                && activeRequest.getProfile() != activeProfile) // with a different profile than the active profile
        {
            //noinspection ConstantConditions
            int s = activeProfile != null ? activeProfile.getNextImplicitlyRequestedSegment() : -1;
            // The running job's next segment is complete here; the most recently used profile's
            // own missing segments come first.
            if (s != -1) // If the active profile has some work to be done, compute that next.
                return makeRequestToComplete(activeProfile, s);

            // Otherwise continue with the profile of the running job.
            s = activeRequest.getProfile().getNextImplicitlyRequestedSegment();
            if (s != -1)
                return makeRequestToComplete(activeRequest.getProfile(), s);
        }
        else
        {
            //noinspection ConstantConditions
            int s = activeProfile != null ? activeProfile.getNextImplicitlyRequestedSegment() : -1;
            if (s != -1)
                return makeRequestToComplete(activeProfile, s);
        }

        // Complete any other profile that still has missing segments.
        for (Profile p : profiles) {
            // Fallback: any profile with a missing segment, in creation order.
            int s = p.getNextImplicitlyRequestedSegment();
            if (s != -1)
                return makeRequestToComplete(p, s);
        }

        // Nada.
        return null;
    }

    public synchronized Request selectNewActiveRequest(TranscodingThread newActive)
    {
        activeRequest = (active ? calcMostUrgentRequest() : null);
        // Only the owning thread releases the slot, and doing so under the session lock means a
        // later queueRequest starts a new thread rather than relying on one about to exit.
        if (activeRequest == null && newActive == thread) {
            thread = null;
        }
        return activeRequest;
    }

    public synchronized Request serveDataAndSelectNewActiveRequest(TranscodingThread newActive, Request active, File file, Boolean isFirst)
    {
        // 1. Add the new segment
        VideoSegment vs = new VideoSegment(active.getProfile(), active.getSegment(), isFirst ? VideoSegment.ESTIMATE_FLAG : 0, file);
        // Profile.addSegment keeps an existing non-estimate file, so a later estimate cannot
        // replace it.
        vs.getProfile().addSegment(vs);

        // 2. Serve the request and anything else that we've been waiting for.
        for (Request request : requestQueue) {
            // Every queued request at the same index that this profile fits receives the file,
            // including the active request when it came from the queue.
            if (vs.getSegment() == request.getSegment() && vs.getProfile().isCompatible(request))
                request.addSegment(vs);
        }
        // An active request built by calcMostUrgentRequest is not in the queue; removal then does
        // nothing and serve only marks it.
        requestQueue.remove(active);
        active.serve();

        // 3. Serve and drop queued requests that can now be answered
        flushQueue(true, false); // everything that has a native segment
        // Keeping the last request queued preserves the entry calcMostUrgentRequest takes from a
        // broken queue.
        if (!isQueueContiguous(null)) // if the queue is still not contiguous
            flushQueue(false, true); // everything compatible, except the last request

        // 4. find an uncomputed request -- prefer the first request set in the queue, or the active profile
        return selectNewActiveRequest(newActive);
    }

    /**
     * A thread that ends while it still owns the slot died of an error: its queued requests are
     * ended, and the next request starts a new thread.
     */
    private synchronized void threadEnded(TranscodingThread ended)
    {
        if (thread != ended)
            return;
        thread = null;
        activeRequest = null;
        for (Request request : requestQueue) {
            // Terminated requests are served without a file, so their blocked callers wake and get
            // null.
            request.terminate();
        }
        requestQueue.clear();
    }

    public synchronized void addTranscodeDirectory(File transcodeDir)
    {
        directories.add(transcodeDir);
    }

    private synchronized void startThread() {
        if (!active || thread != null)
            return;
        thread = new TranscodingThread(this);
        thread.start();
    }

    public synchronized void terminate()
    {
        log.debug("Killing an M3U8TranscodingSession");
        active = false;
        notifyAll();
        // The running thread stops after its current file because selectNewActiveRequest returns
        // null once active is false.
        for (Request request : requestQueue) {
            request.terminate();
        }
        if (!active && fileRetainCount <= 0)
            deleteTranscodedFiles();
    }

    private synchronized void deleteTranscodedFiles()
    {
        for (File file : directories) {
            FileUtility.delete(file);
        }
        directories.clear();
    }

    /**
     * Daemon, so an unfinished transcode does not keep the JVM alive.
     */
    private static class TranscodingThread extends Thread {
        private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.TranscodingThread");
        private final M3U8TranscodingSession session;
        private M3U8Transcoder transcoder;

        public TranscodingThread(M3U8TranscodingSession session) {
            this.session = session;
            this.transcoder = null;
            setName("Transcoding Thread: " + toString());
            setDaemon(true);
        }

        private File getNewBaseDir() {
            File baseDir = new File(new File(AppSettings.getLocalConfigDirectory(), "transcode"),
                    UUID.randomUUID().toString());
            // Registered before it is created, so deleteTranscodedFiles also removes it; each
            // transcoder run gets its own UUID-named directory under the config directory's
            // transcode folder.
            session.addTranscodeDirectory(baseDir);
            baseDir.mkdirs();
            return baseDir;
        }

        @Override
        public void run() {
            try {
                Request current = session.selectNewActiveRequest(this);
                while (current != null) {
                    log.debug(String.format("MXH- Working [%s](?):[%d]", session.getLsf().getName(), current.getSegment()));
                    // The seek position is segment index times segment length; for example segment
                    // 12 with length 5 seeks to 60.
                    MediaRequest mr = current.getProfile().getMediaRequestForTranscodeAtSegment(current.getSegment());
                    transcoder = new M3U8Transcoder(getNewBaseDir(), session.getLsf(), mr);

                    // Keep consuming segments while the transcoder runs and the requests follow on from each other.
                    int segIdx = 0;
                    Request last = null;
                    while (transcoder.isRunning() && current != null
                            && (last == null || last.getProfile() == current.getProfile())
                            && (last == null || last.getSegment() + 1 == current.getSegment())) {
                        log.debug("MXH- Waiting for segment metadata");
                        transcoder.getNextSegmentMetadata();
                        log.debug("MXH- Got segment metadata");
                        // last == null flags the run's first file as an estimate.
                        Request next = session.serveDataAndSelectNewActiveRequest(this, current,
                                transcoder.getFileForSegment(segIdx), last == null);
                        last = current;
                        segIdx++;
                        current = next;
                    }

                    // The transcoder stopped while the run was still contiguous: its last segment is terminal.
                    if (current != null && (last == null || last.getProfile() == current.getProfile())
                            && (last == null || last.getSegment() + 1 == current.getSegment())) {
                        // With no file consumed, the run's start segment itself is marked terminal
                        // and served with the transcoder's first file, flagged as an estimate.
                        if (last != null) {
                            last.getProfile().markTerminal(last.getSegment());
                        } else {
                            current.getProfile().markTerminal(current.getSegment());
                            current = session.serveDataAndSelectNewActiveRequest(this, current,
                                    transcoder.getFileForSegment(segIdx), last == null);
                        }
                    }

                    log.debug(String.format("MXH- Abandoned transcode: Running:%d Current:%d Last:%d Profiles:%d Segments:%d",
                            transcoder.isRunning() ? 1 : 0,
                            current != null ? 1 : 0,
                            last != null ? 1 : 0,
                            current != null && last != null && last.getProfile() == current.getProfile() ? 1 : 0,
                            current != null && last != null && last.getSegment() + 1 == current.getSegment() ? 1 : 0));
                    // The outer loop then starts a new transcoder at current, whose first file is
                    // again flagged as an estimate.
                    transcoder.stop();
                }
                log.debug("MXH- Transcoding thread stopped; all work complete for this session");
            } catch (Exception e) {
                log.warn("MXH- Transcoding thread stopped; exception during transcoding (" + session.getLsf().getName() + ")", e);
            } finally {
                if (transcoder != null) {
                    // Stops the transcoder again in case an exception skipped the in-loop stop.
                    transcoder.stop();
                }
                session.threadEnded(this);
            }
        }
    }

    /**
     * One set of transcode parameters for the file; segments and terminals hold one slot per
     * estimated segment, indexed by segment number.
     */
    public class Profile {
        public static final int COMPLETE_INDEX = -1; // end index to denote "the job is complete"
        private final Object sessionLockObject;
        private final MediaRequest mediaRequest;
        private final LocalServerVideoMetadata metadata;
        private final List<VideoSegment> segments;
        /**
         * True where a transcode run ended right after producing that segment.
         */
        private final List<Boolean> terminals;
        private int lastSegmentRequested;
        /**
         * Cached once a full scan finds nothing missing; no shown code resets it.
         */
        private Boolean complete;

        public Profile(Object sessionLockObject, MediaRequest mediaRequest, LocalServerFile lsf) {
            this.sessionLockObject = sessionLockObject;
            this.mediaRequest = mediaRequest;
            this.metadata = (LocalServerVideoMetadata) lsf.getMetadata();
            int estSegments = getEstimatedSegmentCount();
            this.segments = new ArrayList<VideoSegment>( estSegments );
            this.terminals = new ArrayList<Boolean>( estSegments );
            // Pre-filled with null and false so get and set by segment index work without growing
            // the lists.
            for (int i=0; i<estSegments; i++) {
                this.segments.add( null );
                this.terminals.add( false );
            }

            lastSegmentRequested = 0;
            this.complete = false;
        }

        public int getSegmentLength() {
            return mediaRequest.getSegmentLength();
        }

        public int getEstimatedSegmentCount() {
            return (int) Math.ceil(metadata.getLength() / mediaRequest.getSegmentLength());
        }

        public int getWidth()
        {
            return mediaRequest.getWidth();
        }
        public int getHeight()
        {
            return mediaRequest.getHeight();
        }

        public Boolean transcodeProfileMatches(MediaRequest req) {
            return mediaRequest.transcodeProfileMatches(req);
        }

        public MediaRequest getMediaRequestForTranscodeAtSegment(int seg) {
            // The clone keeps the profile's own request free of seek positions.
            MediaRequest mr = this.mediaRequest.clone();
            mr.setSeekPosition(seg * mr.getSegmentLength());
            return mr;
        }

        public void setLastRequest(int segment) {
            synchronized (sessionLockObject) {
                // Out-of-range segments are ignored, keeping the implicit scan start inside the
                // lists.
                if (segment >= 0 && segment < getEstimatedSegmentCount()) {
                    this.lastSegmentRequested = segment;
                }
            }
        }

        public Boolean hasNonTerminalPredecessor(int segment) {
            // Segment 0 and out-of-range indexes report no non-terminal predecessor, so an
            // estimate at segment 0 counts as complete.
            if (segment <= 0 || segment > getEstimatedSegmentCount()) {
                return false;
            }

            return !terminals.get(segment-1);
        }

        public int getNextImplicitlyRequestedSegment()
        {
            synchronized (sessionLockObject) {
                if (complete)
                    return COMPLETE_INDEX;

                int est = getEstimatedSegmentCount();
                // The scan runs from the last requested segment to the end, then wraps from 0.
                // Example: 10 segments, last request 6, segments 6 to 9 done and 3 missing gives
                // 3.
                int i = lastSegmentRequested;
                for (; i < est; i++)
                {
                    if (!isSegmentComplete(i))
                        return i;
                }
                i = 0;
                for (; i < lastSegmentRequested; i++)
                {
                    if (!isSegmentComplete(i))
                        return i;
                }

                // Nothing missing
                complete = true;
                return COMPLETE_INDEX;
            }
        }

        public void markTerminal(int terminalSegment) {
            synchronized (sessionLockObject) {
                // A transcode run ended at this segment.
                terminals.set(terminalSegment, true);
            }
        }

        public void addSegment(VideoSegment seg) {
            synchronized (sessionLockObject) {
                // Keep the existing segment unless the new one replaces an estimate with a native segment.
                if (segments.get(seg.getSegment()) == null
                        || (!seg.isEstimate() && segments.get(seg.getSegment()).isEstimate())) {
                    segments.set(seg.getSegment(), seg);
                }
            }
        }

        public Boolean isCompatible(Request fileRequest) {
            // A stored file fits when the segment lengths agree and the profile's frame size is
            // within the request's maximum; the range check keeps segments.get from throwing.
            return fileRequest != null
                && fileRequest.getSegmentLength() == getSegmentLength()
                && fileRequest.getSegment() >= 0
                && fileRequest.getSegment() < getEstimatedSegmentCount()
                && fileRequest.getMaxWidth() >= getWidth()
                && fileRequest.getMaxHeight() >= getHeight();
        }

        public VideoSegment getCompatibleSegment(Request fileRequest) {
            if (isCompatible(fileRequest))
            {
                synchronized (sessionLockObject) {
                    return segments.get(fileRequest.getSegment());
                }
            }
            return null;
        }

        public Boolean isSegmentComplete(int segIdx) {
            synchronized (sessionLockObject) {
                // Out-of-range indexes count as complete, so probing one past the last segment
                // ends the run there.
                if (segIdx < 0 || segIdx >= getEstimatedSegmentCount()) {
                    return true;
                }

                // An estimate counts as complete only when no non-terminal predecessor precedes
                // it.
                return segments.get(segIdx) != null && (!segments.get(segIdx).isEstimate() || !hasNonTerminalPredecessor(segIdx));
            }
        }
    }

    /**
     * Immutable record of one produced file; ESTIMATE_FLAG marks the first file of a transcode
     * run.
     */
    public class VideoSegment {
        public static final int ESTIMATE_FLAG = 0x01;

        private final Profile profile;
        private final int segment;
        private final int flags;
        private final File file;

        public VideoSegment(Profile profile, int segment, int flags, File file) {
            this.profile = profile;
            this.segment = segment;
            this.flags = flags;
            this.file = file;
        }

        public Profile getProfile() {
            return profile;
        }

        public int getSegment() {
            return segment;
        }

        private Boolean isFlagSet(int flag) {
            return (flags & flag) == flag;
        }

        public Boolean isEstimate() {
            return isFlagSet(ESTIMATE_FLAG);
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * A pending answer for one segment. A file from the request's own profile lands in vsNative or
     * vsEstimate, and a file from any other profile lands in vsCompat.
     */
    public class Request {
        private final Profile profile;
        private final int segment;
        private final MediaRequest mediaRequest;

        VideoSegment vsNative = null;
        VideoSegment vsEstimate = null;
        VideoSegment vsCompat = null;
        /**
         * Guarded by this Request's own monitor, which getFile waits on.
         */
        Boolean served = false;

        public Request(Profile profile, int segment, MediaRequest mediaRequest) {
            super();
            this.profile = profile;
            this.segment = segment;
            this.mediaRequest = mediaRequest;
        }
        public Profile getProfile() {
            return profile;
        }
        public int getSegment() {
            return segment;
        }
        public int getSegmentLength() {
            return profile.getSegmentLength();
        }
        public int getMaxWidth() {
            return mediaRequest.getMaxWidth();
        }
        public int getMaxHeight() {
            return mediaRequest.getMaxHeight();
        }
        public synchronized void addSegment(VideoSegment segment) {
            // Once served, later files are ignored, so getFile's answer cannot change.
            if (served)
                return;

            if (segment.getProfile() == profile)
            {
                if (!segment.isEstimate())
                    vsNative = segment;
                else
                    vsEstimate = segment;
            }
            else
                vsCompat = segment;
        }
        public synchronized Boolean hasNative() {
            return vsNative != null;
        }
        public synchronized Boolean hasEstimate() {
            // True for a native file as well.
            return vsNative != null || vsEstimate != null;
        }
        public synchronized Boolean hasCompatible() {
            return vsNative != null
                    || vsEstimate != null
                    || vsCompat != null;
        }
        public synchronized File getFile() {
            // Interrupts are swallowed and waiting resumes, so only serve or terminate ends the
            // wait.
            while (!served)
            {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // Preference order: native, then estimate, then another profile's file.
            if (vsNative != null)
                return vsNative.getFile();
            if (vsEstimate != null)
                return vsEstimate.getFile();
            if (vsCompat != null)
                return vsCompat.getFile();

            // Terminated without data
            return null;
        }

        public synchronized void serve()
        {
            served = true;
            notifyAll();
        }

        public synchronized void terminate() {
            // A served request keeps its file; otherwise the slots are cleared so getFile returns
            // null.
            if (served)
                return;
            vsNative = vsEstimate = vsCompat = null;
            serve();
        }
    }

}
