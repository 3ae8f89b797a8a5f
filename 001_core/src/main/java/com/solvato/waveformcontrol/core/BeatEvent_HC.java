/*
 * Estimates a track's beat interval and the phase of its beat grid from a list of detected beat
 * key-down times. findSyncPoint first calls calcMeanInterval to find the dominant gap between
 * consecutive beats inside a time window. It then passes that interval to findMeanSyncPointInMs to
 * find a time one beat falls on, and wraps both in a SyncPoint. When the settings' debug mode is
 * on, each of these methods overwrites every beat's debug flag to mark the beats that fed its
 * estimate, so the last method called decides which beats end up marked.
 */
package com.solvato.waveformcontrol.core;

import com.solvato.model.pn.BeatEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class provides methods for the detection of the base beat
 */
public class BeatEvent_HC {

    /**
     * Result holder: time is a beat position in ms and interval the beat length in ms; the
     * constructors taking an interval set both BPM fields to 60000 / interval, so 500 ms gives
     * 120.
     */
    public static class SyncPoint {
        // for function use
        public long time;
        public double interval;

        // for external use
        public double syncBPM;
        public double displayBPM;

        public SyncPoint() {
        }

        public SyncPoint(SyncPoint syncPoint) {
            this(syncPoint.time, syncPoint.interval, syncPoint.syncBPM, syncPoint.displayBPM);
        }

        /**
         * -1 marks the interval and both BPM values as not yet known.
         */
        public SyncPoint(long timeInMs) {
            this(timeInMs, -1, -1, -1);
        }

        public SyncPoint(long timeInMs, double interval) {
            this(timeInMs, interval, 60000.0 / interval, 60000.0 / interval);
        }

        public SyncPoint(long timeInMs, double interval, double syncBPM, double displayBPM) {
            this.time = timeInMs;
            this.interval = interval;
            this.syncBPM = syncBPM;
            this.displayBPM = displayBPM;
        }

        @Override
        public String toString() {
            // The leading BPM is rounded to two decimals from interval: 500 ms gives round(12000)
            // / 100 = 120.0.
            return time + " ms, " + Math.round(6000000.0 / interval) / 100.0 + " BPM (sync " + syncBPM + " BPM, display " + displayBPM + " BPM)";
        }
    }

    public static final int MIN_FADING_TIME = 1000;
    public static final int DEFAULT_LOOKAHEAD_TIME = 5000;

    /**
     * Tolerance in ms on either side of the most frequent gap; gaps within it count toward the
     * mean interval.
     */
    private static final long SYNC_PRECESSION = 21;

    // try sync point matching for the whole audiofile
    @Deprecated
    protected static SyncPoint findSyncPointWithSkipping(ArrayList<BeatEvent> beatEvents, long playPosition, int beatsAhead) {
        // Walks consecutive beats from playPosition on and averages the BPM of a run of steady
        // gaps, each accepted gap setting a ±25% window for the next; returns null when there are
        // no beats or beatsAhead is not positive.
        if ((beatsAhead <= 0) || (beatEvents == null) || (beatEvents.size() <= 0)) {
            return null;
        }

        SyncPoint syncPoint = new SyncPoint();
        int i, count = 0;
        long secondPeak, firstPeak = beatEvents.get(0).getKeyDown();
        // These starting bounds make the first gap always reach the else branch, which sets the
        // window.
        int maxDeviation = Integer.MAX_VALUE;
        int minDeviation = Integer.MIN_VALUE;

        if (WaveformSettings.isDebug()) {
            for (BeatEvent beatEvent : beatEvents) {
                beatEvent.debug = false;
            }
        }

        for (i = 1; i < beatEvents.size(); i++) {
            secondPeak = beatEvents.get(i).getKeyDown();
            if (firstPeak >= playPosition) {
                int msT = (int) (secondPeak - firstPeak);
                // A gap longer than the window, such as a missed beat, is skipped: the next gap
                // starts from the later beat and nothing is counted.
                if (msT > maxDeviation) {
                    firstPeak = secondPeak;
                    continue;
                } else if (msT < minDeviation) {
                    // A gap shorter than the window before four matches discards the run and
                    // starts over; after four matches it ends the search.
                    if (count < 4) {
                        syncPoint.syncBPM = 0;
                        count = 0;
                        firstPeak = secondPeak;
                        minDeviation = Integer.MIN_VALUE;

                        if (WaveformSettings.isDebug()) {
                            for (BeatEvent beatEvent : beatEvents) {
                                beatEvent.debug = false;
                            }
                        }
                        continue;
                    } else {
                        break;
                    }
                } else {
                    // A gap of 500 ms gives a window of 375 to 625 ms.
                    minDeviation = msT - msT / 4;
                    maxDeviation = msT + msT / 4;
                }

                syncPoint.syncBPM += 60000.0 / (secondPeak - firstPeak);
                beatEvents.get(i).debug = true;
                count++;
                if (count <= 1) {
                    syncPoint.time = firstPeak;
                } else if (count >= beatsAhead) {
                    break;
                }
            }
            firstPeak = secondPeak;
        }
        if (count > 0) {
            syncPoint.syncBPM /= count;
        }

        // Folds the first matched beat back to the first grid point at or after playPosition: time
        // 3250, playPosition 1000 and 500 ms per beat give 2250 % 500 + 1000 = 1250.
        long msPerBeat = Math.round(60000 / syncPoint.syncBPM);
        syncPoint.time = ((syncPoint.time - playPosition) % msPerBeat) + playPosition;
        return syncPoint;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    public static SyncPoint findSyncPoint(ArrayList<BeatEvent> beatEvents, long lookFromTime, long lookAhead) {
        // Returns null when no interval can be measured or no beat lies in the window.
        double meanInterval = calcMeanInterval(beatEvents, lookFromTime, lookAhead);
        if (meanInterval > 0) {
            long firstSyncTime = findMeanSyncPointInMs(beatEvents, lookFromTime, lookAhead, meanInterval);
            if (firstSyncTime >= 0) {
                return new SyncPoint(firstSyncTime, meanInterval);
            }
        }
        return null;
    }

    private static double calcAverageBPM(ArrayList<BeatEvent> beatEvents) {
        int lastBeat = beatEvents.size() - 1;
        // Counts gaps, not beats: 9 beats spanning 4000 ms give 8 × 60000 / 4000 = 120 BPM.
        return 1000.0 * 60 * lastBeat / (beatEvents.get(lastBeat).getKeyDown() - beatEvents.get(0).getKeyDown());
    }

    public static double calcMeanBPM(ArrayList<BeatEvent> beatEvents) {
        // -1 for both bounds takes every beat with a key-down above -1 and turns off the early
        // stop.
        return 1000.0 * 60 / calcMeanInterval(beatEvents, -1, -1);
    }

    private static double calcMeanInterval(ArrayList<BeatEvent> beatEvents, long lookFromTime) {
        return calcMeanInterval(beatEvents, lookFromTime, DEFAULT_LOOKAHEAD_TIME);
    }

    private static double calcMeanInterval(ArrayList<BeatEvent> beatEvents, long lookFromTime, long lookAhead) {
        // Maps each gap length in ms to how often it occurs.
        HashMap<Long, Integer> intervalMap = new HashMap<>();

        long previousKeyDown = -1;
        for (BeatEvent beat : beatEvents) {
            if (lookAhead > 0) {
                // With a positive lookAhead the walk stops once the previous beat has reached the
                // window end and at least one gap is counted, so one gap reaching past the end can
                // still be included.
                if ((previousKeyDown >= lookFromTime + lookAhead) && (intervalMap.size() > 0)) {
                    break;
                }
            }

            // A gap counts when its later beat lies after lookFromTime, so the gap leading into
            // the window is included.
            if ((previousKeyDown >= 0) && (beat.getKeyDown() > lookFromTime)) {
                long interval = beat.getKeyDown() - previousKeyDown;
                intervalMap.put(interval, intervalMap.containsKey(interval) ? (intervalMap.get(interval) + 1) : 1);
            }
            previousKeyDown = beat.getKeyDown();
        }

        long mostInterval = -1;
        int maxCount = 0;
        for (long interval : intervalMap.keySet()) {
            // On a tie, the gap met first in the map's iteration order stays the mode.
            if ((mostInterval < 0) || (intervalMap.get(interval) > maxCount)) {
                mostInterval = interval;
                maxCount = intervalMap.get(interval);
            }
        }

        // When no gap repeats, the mode carries no weight and every gap is averaged instead.
        boolean calcAverage = (maxCount < 2);

        long intervalSum = 0;
        int intervalCount = 0;
        for (long interval : intervalMap.keySet()) {
            // Example: gaps 500 ×3, 510 and 700 give mode 500 and window 479 to 521, so the result
            // is (1500 + 510) / 4 = 502.5.
            if (calcAverage || ((interval >= (mostInterval - SYNC_PRECESSION)) && (interval <= (mostInterval + SYNC_PRECESSION)))) {
                intervalSum += interval * intervalMap.get(interval);
                intervalCount += intervalMap.get(interval);
            }
        }

        if (WaveformSettings.isDebug()) {
            for (BeatEvent beat : beatEvents) {
                beat.debug = (
                        (beat.getKeyDown() > lookFromTime) && (
                        (lookAhead <= 0) ||
                        (previousKeyDown < lookFromTime + lookAhead)
                ) && (
                        (beat.getKeyDown() - previousKeyDown) >= (mostInterval - SYNC_PRECESSION)) && (
                        (beat.getKeyDown() - previousKeyDown) <= (mostInterval + SYNC_PRECESSION)
                ));
                previousKeyDown = beat.getKeyDown();
            }
        }

        // A single gap returns itself; no gaps return 0, which findSyncPoint treats as failure.
        return (intervalCount > 1) ? ((double) intervalSum / intervalCount) : intervalSum;
    }

    private static long findMeanSyncPointInMs(ArrayList<BeatEvent> beatEvents, long lookFromTime, long lookAhead, double interval) {
        // A non-positive window falls back to 5000 ms.
        if (lookAhead <= 0) {
            lookAhead = DEFAULT_LOOKAHEAD_TIME;
        }

        HashMap<Long, ArrayList<BeatEvent>> offsetsMap = new HashMap<>();
        for (BeatEvent beat : beatEvents) {
            // Stops at the first beat past the window end once any beat has been grouped.
            if ((beat.getKeyDown() > lookFromTime + lookAhead) && (offsetsMap.size() > 0)) {
                break;
            }

            if (beat.getKeyDown() >= lookFromTime) {
                // round to 21-ms steps to compare
                long offset = (((long) (beat.getKeyDown() % interval) + 10) / 21) * 21;
                if (!offsetsMap.containsKey(offset)) {
                    offsetsMap.put(offset, new ArrayList<>());
                }
                offsetsMap.get(offset).add(beat);
            }
        }

        ArrayList<BeatEvent> mostOffsets = new ArrayList<>();
        for (ArrayList<BeatEvent> offsets : offsetsMap.values()) {
            // Strict > keeps the first of equally large groups in map order.
            if (offsets.size() > mostOffsets.size()) {
                mostOffsets = offsets;
            }
        }

        // When no phase bucket holds two beats, every beat in the window is averaged together.
        if (mostOffsets.size() < 2) {
            // use a new list so the lists held by the map stay untouched
            mostOffsets = new ArrayList<>();
            for (ArrayList<BeatEvent> offsets : offsetsMap.values()) {
                mostOffsets.addAll(offsets);
            }
        }

        if (mostOffsets.size() > 0) {
            if (WaveformSettings.isDebug()) {
                for (BeatEvent beat : beatEvents) {
                    beat.debug = false;
                }
            }

            long sumOffset = 0;
            // Offsets are measured from the first beat of the chosen list.
            long firstBeat = mostOffsets.get(0).getKeyDown();
            // Example: interval 500, firstBeat 1000, beat 1990 give (990 + 250) % 500 = 240, minus
            // 250 is -10; the compound += narrows each double to long, dropping its fraction
            // toward zero.
            for (BeatEvent beat : mostOffsets) {
                // get the nearest offset close to 0, deviation is normalized to be between -interval/2 and interval/2
                // (beats merged from all phase steps may lie before firstBeat, so the remainder is made positive)
                sumOffset += (((beat.getKeyDown() - firstBeat + interval / 2) % interval + interval) % interval) - interval / 2;

                if (WaveformSettings.isDebug()) {
                    beat.debug = true;
                }
            }

            // The mean offset, rounded to whole ms, moves firstBeat onto the group's average
            // phase.
            long offsetCorrection = Math.round(sumOffset / (double) mostOffsets.size());
            return firstBeat + offsetCorrection;
        }

        // -1 means no beat lay at or after lookFromTime.
        return -1;
    }

}
