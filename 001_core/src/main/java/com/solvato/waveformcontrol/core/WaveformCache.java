package com.solvato.waveformcontrol.core;

import com.bley.java.io.FileOperations_HC;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.solvato.model.Player_IF;
import com.solvato.model.pn.BeatEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * <code>CacheFile</code> cached Waveform Daten
 *
 *
 */
public class WaveformCache {

    /**
     * Logger for this class
     */
    private static Logger logger = Logger.getLogger(WaveformCache.class.getName());
    /**
     * The minimum version of the cache file, that is readable
     */
    private static final int MIN_VERSION = 8;
    /**
     * Ort an dem Caches erstellt werden
     */
    private static File cacheDir = new File(System.getProperty("java.io.tmpdir"));
    /**
     * Cachingmanager für die Lesen und Schreiben von Daten.
     */
    private static transient XStream xstream;
    /**
     * Element names in the cache XML. Renaming one makes fields in existing cache files go unread.
     */
    @XStreamAlias("version")
    public int version = MIN_VERSION;
    @XStreamAlias("filename")
    public String filename;
    @XStreamAlias("length")
    public long length;
    @XStreamAlias("waveform")
    public byte[] waveform;
    @XStreamAlias("maximum")
    public int maximum = -1;
    @XStreamAlias("average")
    public int average = -1;
    @XStreamAlias("firstBeat")
    public int firstBeat = -1;
    @XStreamAlias("beats")
    public ArrayList<BeatEvent> beatEvents;
    @XStreamAlias("beatInterval")
    public double beatInterval;
    @XStreamAlias("beatPhaseShift")
    public double beatPhaseShift;
    /**
     * Per-column flags showing which columns were filled. Transient, so they are never written and
     * are null after reading.
     */
    private transient boolean[] calculated;

    /**
     *  Gibt das Verzeichnis zurück, wo Waveform-Cache Files im Dateisystem liegen.
     * @return  das Verzeichnis, wo Waveform-Cache Files im Dateisystem liegen
     */
    public static File getCacheDir() {
        return cacheDir;
    }

    /**
     *  Setzt das Verzeichnis, wo Waveform-Cache Files im Dateisystem liegen.
     * @param cacheDir das Verzeichnis, wo Waveform-Cache Files im Dateisystem liegen
     */
    public static void setCacheDir(File cacheDir) {
        WaveformCache.cacheDir = cacheDir;
    }

    /**
     * Gibt die gelesene Breite zurück.
     * @return  Breite des Caches
     */
    public int getWidth() {
        return waveform == null ? 0 : waveform.length /8;
    }

    /**
     * Factor that stretches the loudest weighted value to Byte.MAX_VALUE. With maximum 100 the
     * factor is 127/100 = 1.27. While maximum is unset (-1) or 0, the factor is 1.
     */
    public float getMaximumScale() {
        return maximum > 0 ? Byte.MAX_VALUE / (float) maximum : 1f;
    }

    public float getAverageScale() {
        return average > 0 ? Byte.MAX_VALUE / (float) average : 1f;
    }

    /**
     * Prüft ob der Dateiname des Caches gleich dem gegebenen Namen ist.
     * @param trackFilename zu vergleichender Name
     * @return true wenn die beiden Namen gleich sind
     */
    public boolean equals(String trackFilename) {
        return  filename != null && trackFilename != null &&
                normalizeTrackFilename(filename).equals(normalizeTrackFilename(trackFilename));
    }

    /**
     * Initialisiert den Cache auf die gegebene Größe.
     *
     * @param  width   Breite der Sample in Pixel (LowPass, MidPass, HighPass, Lautstärke, average)
     */
    public void initialize(int width) {
        // The array is reused only at the same size. Its old bytes are kept; only the calculated
        // flags and derived values are reset.
        if (waveform == null || waveform.length != width * 8) {
            waveform = new byte[width * 8];
        }
        maximum = -1;
        average = -1;
        firstBeat = -1;
        if (calculated != null && calculated.length == width) {
            Arrays.fill(calculated, false);
        } else {
            calculated = new boolean[width];
        }
    }

    /**
     * Runs after deserialization. calculated is transient and therefore null, so it is rebuilt
     * here. Every column is marked calculated because writeToCache never stores an incomplete
     * waveform. The array must exist before recalcWeightedMaximum runs, because that method skips
     * all work when it is null.
     */
    private void cleanUpAfterLoad() {
        if (calculated == null) {
            calculated = new boolean[getWidth()];
        }
        if (waveform != null) {
            Arrays.fill(calculated, true);
            if (maximum < 0 || average < 0) {
                recalcWeightedMaximum();
            }
        }

        // The list is sorted first so that firstBeat indexes the time order. Events before that
        // index are cleared; later ones are left as read. An index outside the list is ignored.
        sortBeatEvents(beatEvents);

        if (firstBeat >= 0 && beatEvents != null && firstBeat < beatEvents.size()) {
            for (int i = 0; i < firstBeat; i++) {
                beatEvents.get(i).setFirstBeat(false);
            }
            beatEvents.get(firstBeat).setFirstBeat(true);
        }
    }

    /**
     * Rechnet die Maximalwerte der Bereiche
     * @return true wenn die Maximalwerte neu berechnet wurden
     */
    public boolean recalcWeightedMaximum() {
        maximum = -1;
        average = -1;
        if (waveform != null && calculated != null) {
            final int[] sum = new int[4];
            final int[][] values = new int[sum.length][3];
            for (int i = 0, pointer = 0; pointer < waveform.length; pointer += 8) {
                if (calculated[pointer / 8]) {
                    for (int offset = 0; offset < sum.length; offset++) {
                        sum[offset] -= values[offset][i];
                        // Bytes 0 and 2 hold negative values and are mirrored as -v-1, so -128
                        // becomes 127 and -1 becomes 0. This keeps every value within 0..127.
                        values[offset][i] = offset % 2 == 0 ? -waveform[pointer + offset] - 1 : waveform[pointer + offset];
                        sum[offset] += values[offset][i];
                        // Example: three columns of 90 give sum 270, and 270 / 3 = 90.
                        int avg = (int) Math.round((double) sum[offset] / values[0].length);
                        if (offset < 2) {
                            if (avg > maximum) {
                                maximum = avg;
                            }
                        } else {
                            if (avg > average) {
                                average = avg;
                            }
                        }
                    }
                    // The ring index advances only for calculated columns, so skipped columns do
                    // not dilute the average.
                    i = (i + 1) % values[0].length;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @param x x Wert
     * @return true wenn die x Position bereits berechnet wurde. 
     */
    public boolean isCalculated(int x) {
        // Indexes at or past the end, or a missing array, count as not calculated.
        return calculated != null && x < calculated.length ? calculated[x] : false;
    }

    /**
     * Prüft ob alle Werte berechnet wurden.
     *
     * @return  alle Werte berechnet true sonst false
     */
    private boolean isCalculated() {
        if (calculated == null) {
            return false;
        }
        for (int i = calculated.length - 1; i >= 0; i--) {
            if (!calculated[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null waveform counts as empty, and so does one holding only zeros.
     */
    public boolean isEmpty() {
        if (waveform != null) {
            for (byte value : waveform) {
                if (value != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    protected int getMinValue(int position) {
        int i = position * 8;
        if (i >= 0 && i < waveform.length) {
            return waveform[i];
        } else {
            return 0;
        }
    }

    protected int getMaxValue(int position) {
        int i = 1 + position * 8;
        if (i >= 0 && i < waveform.length) {
            return waveform[i];
        } else {
            return 0;
        }
    }
    
    /**
     * Setzt Lautstärkewerte und Maximalen Amplitudenwert.
     *
     * @param  x Position des Wertes
     * @param  min Minimale Lautstärke entweder < 0 oder größer 0 es kann negativ und positiv gleichzeitig sein
     * @param  max Mximale Lautstärke entweder < 0 oder größer 0 es kann negativ und positiv gleichzeitig sein
     * @param  mingroup Minimaler Gruppenmittelwert
     * @param  maxgroup Maximaler Gruppenmittelwert
     * @param  lowpassgain Lautstärke des LowPass-Ausschnittes
     * @param  midpassgain  Lautstärke des MidPass-Ausschnittes
     * @param  highpassgain  Lautstärke des HighPass-Ausschnittes
     */
    public void put(int x, int min, int max, int mingroup, int maxgroup, int lowpassgain, int midpassgain, int highpassgain) {
        put(x, (byte)min, (byte)max, (byte)mingroup, (byte)maxgroup, (byte)lowpassgain, (byte)midpassgain, (byte)highpassgain);
    }

    /**
     * 
     * @param x  Position des Wertes
     * @param min Minimale Lautstärke entweder < 0 oder größer 0 es kann negativ und positiv gleichzeitig sein
     * @param max Mximale Lautstärke entweder < 0 oder größer 0 es kann negativ und positiv gleichzeitig sein
     * @param mingroup Minimaler Gruppenmittelwert
     * @param maxgroup Maximaler Gruppenmittelwert
     * @param lowpassgain Lautstärke des LowPass-Ausschnittes
     * @param midpassgain  Lautstärke des MidPass-Ausschnittes
     * @param highpassgain  Lautstärke des HighPass-Ausschnittes
     */
    public synchronized void put(int x, byte min, byte max, byte mingroup, byte maxgroup, byte lowpassgain, byte midpassgain, byte highpassgain) {
        // The flag is set even when waveform is too short to take the values.
        if (calculated != null && x < calculated.length) {
            calculated[x] = true;
        }
        if (waveform != null && x * 8 + 3 < waveform.length) {
            waveform[x * 8] = min;
            waveform[x * 8 + 1] = max;
            waveform[x * 8 + 2] = mingroup;
            waveform[x * 8 + 3] = maxgroup;
            waveform[x * 8 + 4] = lowpassgain;
            waveform[x * 8 + 5] = midpassgain;
            waveform[x * 8 + 6] = highpassgain;
        }
    }

    /**
     * Setzt die Beatevents, die gespeichert werden sollen.
     * @param beatEvents Beatevents
     */
    public void setBeatEvents(ArrayList<BeatEvent> beatEvents) {
        this.beatEvents = beatEvents;

        if (beatEvents != null) {
            for (int i = 0; i < beatEvents.size(); i++) {
                if (beatEvents.get(i).isFirstBeat()) {
                    firstBeat = i;
                    break;
                }
            }
        }
    }

    /**
     * Sortiert die BeatEvents nach Zeit
     * @param beatEvents beatEvents
     */
    public static void sortBeatEvents(ArrayList<BeatEvent> beatEvents) {
        if (beatEvents != null) {
            Collections.sort(beatEvents, new Comparator<BeatEvent>() {

                @Override
                public int compare(BeatEvent a, BeatEvent b) {
                    // Only the sign of the difference is kept, so a large gap cannot overflow the
                    // int result.
                    return (int) Math.signum(a.getKeyDown() - b.getKeyDown());
                }
            });
        }
    }

    /**
     * Created once and shared, guarded by the class lock. When the parser class cannot be loaded,
     * DomDriver is used; otherwise XStream's default driver is used.
     */
    public static synchronized XStream getXStreamInstance() {
        if (xstream == null) {
            // Ist der MXParser vorhanden, wird der Standard-Treiber verwendet, sonst der DomDriver.
            try {
                Class.forName("org.xmlpull.mxp1.MXParser", false, WaveformCache.class.getClassLoader());
            } catch (ClassNotFoundException ex) {
                xstream = new XStream(new DomDriver());
            }
            if (xstream == null) {
                xstream = new XStream();
            }
            xstream.alias("cache", WaveformCache.class);
            xstream.alias("beat", BeatEvent.class);
            xstream.processAnnotations(WaveformCache.class);
            xstream.processAnnotations(BeatEvent.class);
            // NONE removes every permission first, so only the types listed below can be read. A
            // new field type must be allowed here. Otherwise fromXML throws and readFromCache
            // returns null.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.addPermission(ArrayTypePermission.ARRAYS);
            xstream.allowTypes(new Class[] {WaveformCache.class, String.class, ArrayList.class});
            xstream.allowTypeHierarchy(BeatEvent.class);
        }

        return xstream;
    }

    /**
     * Gibt das Cachefile für den Player zurück.
     * @param player Datenquelle, für die das Cache-File erzeugt werden soll
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return Cache-File
     */
    @Deprecated
    private static File getCacheFile(Player_IF player, int cachefileplayerid) {
        if (player == null) {
            return null;
        } else {
            return getCacheFile(player.getFilename(), cachefileplayerid);
        }
    }

    /**
     * Gibt das Cachefile für die Datei zurück.
     * @param trackFile Datei, für die das Cache-File erzeugt werden soll
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return Cache-File
     */
    @Deprecated
    private static File getCacheFile(File trackFile, int cachefileplayerid) {
        if (trackFile == null) {
            return null;
        } else {
            return getCacheFile(trackFile.getPath(), cachefileplayerid);
        }
    }

    /**
     * Gibt das Cachefile für die Datei zurück.
     * @param trackFilename Dateiname, für den das Cache-File erzeugt werden soll
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return Cache-File
     */
    private static File getCacheFile(String trackFilename, int cachefileplayerid) {
        // Returns null when there is no cache directory, when the id is 0 or less, or when the
        // name normalizes to nothing.
        final File cacheDir = getCacheDir();
        if (cacheDir == null || cacheDir.getPath().length() <= 0 || cachefileplayerid <= 0) {
            return null;
        }
        trackFilename = normalizeTrackFilename(trackFilename);
        if (trackFilename == null || trackFilename.length() <= 0) {
            return null;
        }
        // Files are keyed by the hash of the normalized name. Hash -1 with id 5 gives
        // "Track_FFFFFFFF_05.cache". Two tracks with the same hash share one file; load tells them
        // apart by the stored filename.
        final int hash = trackFilename.hashCode();
        return new File(cacheDir, String.format("Track_%08X_%02X.cache", hash, cachefileplayerid));
    }

    /**
     * Normalisiert den Namen des Audiofiles, i.e. statt relativer Pfade ein effektiv zeigender absoluter Pfad 
     *  ohne die Windows-spezifische Laufwerkskennzeichnung.
     * @param trackFilename Name des Audiofiles, dessen normalisierter Name ermittelt werden soll
     * @return der normalisierte Name des Audiofiles
     */
    private static String normalizeTrackFilename(String trackFilename) {
        if (trackFilename == null || trackFilename.length() <= 0) {
            return null;
        }
        // If the canonical path cannot be resolved, the name is used as given.
        try {
            trackFilename = new File(trackFilename).getCanonicalPath();
        } catch (IOException ex) {
        }
        // Any name with ':' as its second character loses its first two characters, so
        // "C:\Music\a.mp3" becomes "\Music\a.mp3".
        if (trackFilename.length() > 2 && trackFilename.charAt(1) == ':') {
            trackFilename = trackFilename.substring(2);
        }
        return trackFilename;
    }

    /**
     * Löscht den Cache für die Datei mit der gegebenen Player ID
     * 
     * @param  trackFile Datei, für die der Cache gelöscht werden soll
     * @return false wenn File.delete "false" zurückgegeben hat, true sonst
     */
    public static boolean deleteCacheForTrack(File trackFile, int cachefileplayerid) {
        return deleteCacheForTrack(trackFile.getPath(), cachefileplayerid);
    }

    /**
     * Löscht den Cache für die Datei mit der gegebenen Player ID
     * 
     * @param  trackFilename Dateiname, für den der Cache gelöscht werden soll
     * @return false wenn File.delete "false" zurückgegeben hat, true sonst
     */
    public static boolean deleteCacheForTrack(String trackFilename, int cachefileplayerid) {
        File cacheFile = getCacheFile(trackFilename, cachefileplayerid);

        try {
            // A missing cache file counts as deleted.
            return cacheFile == null || !cacheFile.exists() ? true : cacheFile.delete();
        } catch (Exception ex) {
            logger.severe("Can not delete cache for \"" + trackFilename + "\": " + ex);
            return false;
        }
    }

    /**
     * Löscht alle Cachefiles im Cache-Verzeichnis.
     *
     * @return false wenn beim Löschen eine IOException aufgetreten ist, true sonst
     */
    public static boolean deleteCacheDir() {
        // Case-insensitive. It matches the names produced by getCacheFile; other files in the
        // directory are not accepted by the filter.
        final Pattern pattern = Pattern.compile("(?i)Track_\\w*\\.cache");
        try {
            FileOperations_HC.deleteDirectoryAndContents(cacheDir, new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return pattern.matcher(name).matches();
                }

            }, false);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Derzeit ohne Funktion.
     */
    public static void purgeCacheDir() {
    }

    /**
     * Liest für den Player den Cache und prüft Länge und Name.
     * @param player Datenquelle, für die der Cache gelesen werden soll
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return den CacheFile-Datensatz oder null bei Problem
     */
    public static WaveformCache load(Player_IF player, int cachefileplayerid) { 
        synchronized(WaveformCache.class) {
            return load(player.getFilename(), player.getLength(), cachefileplayerid);
        }
    }

    /**
     * Liest für die Datei den Cache und prüft Länge und Name.
     * @param trackFile Datei, für die der Cache gelesen werden soll
     * @param trackLength Länge der Datei in Frames
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return den CacheFile-Datensatz oder null bei Problem
     */
    public static WaveformCache load(File trackFile, long trackLength, int cachefileplayerid) {
        return load(trackFile.getPath(), trackLength, cachefileplayerid);
    }

    /**
     * Liest für den Dateinamen den Cache und prüft Länge und Name.
     * @param trackFilename Dateiname, für die der Cache gelesen werden soll
     * @param trackLength Länge der Datei in Frames
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return den CacheFile-Datensatz oder null bei Problem
     */
    public static WaveformCache load(String trackFilename, long trackLength, int cachefileplayerid) {
        File cachefile = getCacheFile(trackFilename, cachefileplayerid);

        logger.fine("CacheFilePath: " + cachefile);

        WaveformCache cache = readFromCache(cachefile);

        if (cache != null) {
            // A length of 0 or less on either side skips the length check. A cache without a
            // stored length takes the given one, in memory only.
            if (trackLength > 0) {
                if (cache.length <= 0) {
                    cache.length = trackLength;
                } else if (cache.length != trackLength) {
                    logger.fine("Cache ist ung\u00fcltig (cachelenght filelenght not equal): " + (cache.length != trackLength));
                    return null; // weil sich die Länge geändert hat
                }
            }
            // Catches a hash collision with another track's cache file.
            if (!cache.equals(trackFilename)) {
                logger.fine("Cache ist ung\u00fcltig (trakfilename not equal): " + trackFilename);
                return null; // weil Filenamen nicht gleich sind
            }
        }

        return cache;
    }

    private static WaveformCache readFromCache(File cacheFile) {
        if (cacheFile != null && cacheFile.exists()) {
            FileInputStream fileStream = null;
            InputStream zipStream = null;
            try {
                fileStream = new FileInputStream(cacheFile);
                zipStream = new GZIPInputStream(fileStream);
                // Any failure yields null and a warning instead of an exception. This covers a
                // non-gzip file, a type not permitted above and a root that is not a cache.
                final WaveformCache cache = (WaveformCache) getXStreamInstance().fromXML(zipStream);
                if (cache == null || cache.version < MIN_VERSION) {
                    return null;
                }

                logger.fine("Cache wurde gelesen: " + cache.filename);
                logger.fine("Cache wurde gelesen: " + cache);

                // Must run before the cache is handed out, because calculated is still null at
                // this point.
                cache.cleanUpAfterLoad();

                return cache;
            } catch (Exception ex) {
                logger.warning("Can not read from cache \"" + cacheFile.getAbsolutePath() + "\": " + ex);
                return null;
            } finally {
                try {
                    if (zipStream != null) {
                        zipStream.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * Speichert den CacheFile-Datensatz für den Player
     * 
     * @param  player Datenquelle, für die der Cache gespeichert werden soll
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return true wenn der Cache geschrieben wurde, sonst false.
     */
    public boolean save(Player_IF player, int cachefileplayerid) {
        return save(player.getFilename(), player.getLength(), cachefileplayerid);
    }

    /**
     * Speichert den CacheFile-Datensatz für die Datei.
     * 
     * @param  trackFile Datei, für die der Cache gespeichert werden soll
     * @param  trackLength Länge der Datei in Frames
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return true wenn der Cache geschrieben wurde, sonst false.
     */
    public boolean save(File trackFile, long trackLength, int cachefileplayerid) {
        return save(trackFile.getPath(), trackLength, cachefileplayerid);
    }

    /**
     * Speichert den CacheFile-Datensatz für den Dateinamen.
     * 
     * @param  trackFilename Dateiname, für die der Cache gespeichert werden soll
     * @param  trackLength Länge der Datei in Frames
     * @param cachefileplayerid Kennung, mit der zwischen den Cache-Files für verschiedene Player-Typen 
     * unterschieden werden kann
     * @return true wenn der Cache geschrieben wurde, sonst false.
     */
    public boolean save(String trackFilename, long trackLength, int cachefileplayerid) {
        synchronized(WaveformCache.class) {
            // filename and length are set before writing. They stay set even if the write fails.
            this.filename = trackFilename;
            this.length = trackLength;

            return writeToCache(getCacheFile(trackFilename, cachefileplayerid));
        }
    }

    private boolean writeToCache(File cacheFile) {
        if (cacheFile == null) {
            return false;
        }
        this.version = MIN_VERSION;
        synchronized(this) {
            // An incomplete waveform is held back so that the file never contains unfilled
            // columns. The field is restored in finally, even when writing throws.
            byte[] incompleteWaveform = null;

            if (!isCalculated()) {
                // nur eine komplette Waveform schreiben
                incompleteWaveform = waveform;
                waveform = null;
            }

            // The parent is the cache directory, which getCacheFile has checked is non-null. The
            // result of mkdirs is not checked; a failure shows up as an IOException on open.
            cacheFile.getParentFile().mkdirs();

            FileOutputStream fileStream = null;
            DeflaterOutputStream zipStream = null;
            try {
                fileStream = new FileOutputStream(cacheFile);
                zipStream = new GZIPOutputStream(fileStream);
                final Writer writer = new OutputStreamWriter(zipStream, "UTF-8");
                getXStreamInstance().toXML(this, writer);

                return true;
            } catch (IOException ex) {
                logger.severe("Can not write to cache \"" + cacheFile.getAbsolutePath() + "\": " + ex);
                return false;
            } finally {
                if (incompleteWaveform != null) {
                    waveform = incompleteWaveform;
                }
                try {
                    if (zipStream != null) {
                        zipStream.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * Liest alle Cache-Dateien im aktuellen Verzeichnis und schreibt Waveform und BeatEvents
     * jeweils als PNG-Bild.
     * 
     * @param args Kommandozeilenargumente
     */
    public static void main(String[] args) {
        final File dir = new File(".");
        for (File file : dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".cache") || name.endsWith(".gz");
            }

        })) {
            WaveformCache cache = readFromCache(file);

            // A cache saved before its waveform was complete holds none, and gives no image.
            if (cache != null && cache.getWidth() > 0) {
                final BufferedImage image = new BufferedImage(cache.getWidth(), 256, BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.BLACK);
                g2d.fillRect(0, 0, image.getWidth(), image.getHeight());

                // Waveform
            int x0 = 0, y0 = image.getHeight() / 2;
                for (int i = 0, x = 0; i + 3 < cache.waveform.length; i += 8, x++) {
                    if (cache.isCalculated(x)) {
                        g2d.setColor(new Color(0xFF000000 | 0xFF << 16));
                        int y = y0 - Math.abs(cache.waveform[i + 1]);
                        int h = Math.abs(cache.waveform[i]) + Math.abs(cache.waveform[i + 1]) + 1;
                        g2d.fillRect(x, y, 1, h);

                        g2d.setColor(new Color(0x7FFFFF00, true));
                        y = y0 - Math.abs(cache.waveform[i + 3]);
                        h = Math.abs(cache.waveform[i + 2]) + Math.abs(cache.waveform[i + 3]) + 1;
                        g2d.fillRect(x, y, 1, h);
                    }
                }

                // BeatEvents
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                y0 = image.getHeight() - 1;
                for (int i = 0; cache.beatEvents != null && i < cache.beatEvents.size(); i++) {
                    // The beat's share of the track length scaled to the image width. For example,
                    // keyDown 500, length 1000 and width 512 give x = 256.
                    int x = Math.round((float) (cache.beatEvents.get(i).getKeyDown() * image.getWidth()) / cache.length);
                    // Beats are spaced evenly from bottom to top in list order, and each is joined
                    // to the previous one by a line.
                    int y = image.getHeight() - 1 - Math.round((float) ((i + 1) * image.getHeight()) / (cache.beatEvents.size() + 1));
                    g2d.setColor(new Color(0x40FFFFFF, true));
                    g2d.drawLine(x0, y0, x, y);
                    g2d.setColor(Color.WHITE);
                    g2d.fillRect(x, y, 1, 1);
                    x0 = x;
                    y0 = y;
                }

                g2d.dispose();

                // Output is named after the track file, not the cache file.
                final File pngFile = new File(dir, new File(cache.filename).getName() + ".png");
                try {
                    ImageIO.write(image, "png", pngFile);
                    System.out.println(pngFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setBeatInterval(double beatInterval) {
        this.beatInterval=beatInterval;
    }

    public void setBeatPhaseShift(double beatPhaseShift) {
        this.beatPhaseShift=beatPhaseShift;
    }
}
