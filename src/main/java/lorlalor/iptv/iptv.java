package lorlalor.iptv;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorlalor.voip.VoIPGraph;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;
import myspeedserver.server.Util;

/**
 * Plugin for the IPTV simulation test. It declares the result fields, test settings and applet
 * strings, serves the stream 1 jitter graph and the per-frame table, and owns the lifecycle of the
 * IPTVServer.
 */
public class iptv extends IPlugin
{
    /** The database update is for an iptv simulation. */
    public static final short DB_IPTV = 5;

    /** The IPTV server. */
    private IPTVServer m_iptvServer;

    /** Jitter field for video connection. */
    private final DatabaseField m_fJitter1 = new DatabaseField(this, "jitter1", "Video Jitter", "The jitter for the video stream", "ms", (short) 5, 10, 100, false, 1);

    /** Packet loss field for video connection. */
    private final DatabaseField m_fLoss1 = new DatabaseField(this, "loss1", "Video Loss", "The packet loss for the video stream", "%", (short) 5, 5, 10, false, 1);

    /** Packet sequence field for video connection. */
    private final DatabaseField m_fOrder1 = new DatabaseField(this, "order1", "Video Order", "The packet order for the video stream", "%", (short) 5, 98, 95, true, 1);

    /** Jitter field for left audio connection. */
    private final DatabaseField m_fJitter2 = new DatabaseField(this, "jitter2", "L Audio Jitter", "The jitter for the left audio stream", "ms", (short) 5, 10, 100, false, 1);

    /** Packet loss field for left audio connection. */
    private final DatabaseField m_fLoss2 = new DatabaseField(this, "loss2", "L Audio Loss", "The packet loss for the left audio stream", "%", (short) 5, 5, 10, false, 1);

    /** Packet sequence field for left audio connection. */
    private final DatabaseField m_fOrder2 = new DatabaseField(this, "order2", "L Audio Order", "The packet order for the left audio stream", "%", (short) 5, 98, 95, true, 1);

    /** Jitter field for right audio connection. */
    private final DatabaseField m_fJitter3 = new DatabaseField(this, "jitter3", "R Audio Jitter", "The jitter for the right audio stream", "ms", (short) 5, 10, 100, false, 1);

    /** Packet loss field for right audio connection. */
    private final DatabaseField m_fLoss3 = new DatabaseField(this, "loss3", "R Audio Loss", "The packet loss for the right audio stream", "%", (short) 5, 5, 10, false, 1);

    /** Packet sequence field for right audio connection. */
    private final DatabaseField m_fOrder3 = new DatabaseField(this, "order3", "R Audio Order", "The packet order for the right audio stream", "%", (short) 5, 98, 85, true, 1);

    /** Minimum round-trip time field for the connection. */
    private final DatabaseField m_rttmin = new DatabaseField(this, "rttmin", "RTTMin", "The minimum round-trip time to the server", "ms", (short) 2, 100, 200, false, 0);

    /** Maximum round-trip time field for the connection. */
    private final DatabaseField m_rttmax = new DatabaseField(this, "rttmax", "RTTMax", "The maximum round-trip time to the server", "ms", (short) 2, 100, 200, false, 0);

    /** Average round-trip time field for the connection. */
    private final DatabaseField m_rttavg = new DatabaseField(this, "rttavg", "RTTAvg", "The average round-trip time to the server", "ms", (short) 2, 100, 200, false, 0);

    /** The database fields configuration. */
    private final DatabaseField[] m_fs = {m_fJitter1, m_fLoss1, m_fOrder1, m_fJitter2, m_fLoss2, m_fOrder2, m_fJitter3, m_fLoss3, m_fOrder3, m_rttmin, m_rttavg, m_rttmax};

    /** The number of bytes in each of stream 1's packets. */
    private final TestSpecConfigField m_testBytesPerPacket1 = new TestSpecConfigField(this, "bytesperpacket1", 1, "1400");

    /** The number of bytes which make up a frame of stream 1's data. */
    private final TestSpecConfigField m_testFrameSize1 = new TestSpecConfigField(this, "framesize1", 1, "2560");

    /** The rate of frames per second for stream 1. */
    private final TestSpecConfigField m_testFramesPerSecond1 = new TestSpecConfigField(this, "framespersecond1", 1, "24");

    /** The total number of frames to transmit for stream 1's flow. */
    private final TestSpecConfigField m_testFrames1 = new TestSpecConfigField(this, "frames1", 1, "240");

    /** The number of frames to omit from the beginning of stream 1's flow when deducing jitter etc. */
    private final TestSpecConfigField m_testFramesOmit1 = new TestSpecConfigField(this, "framesomit1", 1, "5");

    /** The number of bytes in each of stream 2's packets. */
    private final TestSpecConfigField m_testBytesPerPacket2 = new TestSpecConfigField(this, "bytesperpacket2", 1, "160");

    /** The number of bytes which make up a frame of stream 2's data. */
    private final TestSpecConfigField m_testFrameSize2 = new TestSpecConfigField(this, "framesize2", 1, "160");

    /** The rate of frames per second for stream 2. */
    private final TestSpecConfigField m_testFramesPerSecond2 = new TestSpecConfigField(this, "framespersecond2", 1, "50");

    /** The total number of frames to transmit for stream 2's flow. */
    private final TestSpecConfigField m_testFrames2 = new TestSpecConfigField(this, "frames2", 1, "500");

    /** The number of frames to omit from the beginning of stream 2's flow when deducing jitter etc. */
    private final TestSpecConfigField m_testFramesOmit2 = new TestSpecConfigField(this, "framesomit2", 1, "5");

    /** The number of bytes in each of stream 3's packets. */
    private final TestSpecConfigField m_testBytesPerPacket3 = new TestSpecConfigField(this, "bytesperpacket3", 1, "160");

    /** The number of bytes which make up a frame of stream 3's data. */
    private final TestSpecConfigField m_testFrameSize3 = new TestSpecConfigField(this, "framesize3", 1, "160");

    /** The rate of frames per second for stream 3. */
    private final TestSpecConfigField m_testFramesPerSecond3 = new TestSpecConfigField(this, "framespersecond3", 1, "50");

    /** The total number of frames to transmit for stream 3's flow. */
    private final TestSpecConfigField m_testFrames3 = new TestSpecConfigField(this, "frames3", 1, "500");

    /** The number of frames to omit from the beginning of stream 3's flow when deducing jitter etc. */
    private final TestSpecConfigField m_testFramesOmit3 = new TestSpecConfigField(this, "framesomit3", 1, "5");

    /** The codec to use for the simulated video stream. */
    private final TestSpecConfigField m_testVideoCodec = new TestSpecConfigField(this, "videocodec", 2, "H.263");

    /** The ratio of compression to use on the video stream. */
    private final TestSpecConfigField m_testVideoCompressionRatio = new TestSpecConfigField(this, "compression_ratio", 2, "30");

    /** Whether the video resolution is for web / hdtv. */
    private final TestSpecConfigField m_testVideoResolution = new TestSpecConfigField(this, "resolution", 2, "web");

    /** The width of the simulated video stream. */
    private final TestSpecConfigField m_testVideoResolutionWidth = new TestSpecConfigField(this, "resolution_width", 1, "160");

    /** The height of the simulated video stream */
    private final TestSpecConfigField m_testVideoResolutionHeight = new TestSpecConfigField(this, "resolution_height", 1, "120");

    /** The codec to use for the simulated audio stream. */
    private final TestSpecConfigField m_testAudioCodec = new TestSpecConfigField(this, "audiocodec", 2, "G711");

    /** Whether the audio is mono or stereo. */
    private final TestSpecConfigField m_testAudioMonoStereo = new TestSpecConfigField(this, "audiomonostereo", 2, "s");

    /** The number of round trip time tests to perform on the stream. */
    private final TestSpecConfigField m_testRttNumTests = new TestSpecConfigField(this, "rttnumtests", 1, "5");

    /** The port to use for round trip time tests on the stream. */
    private final TestSpecConfigField m_testRttPort = new TestSpecConfigField(this, "rttport", 1, "");

    /** The test spec fields configuration. */
    private final TestSpecConfigField[] m_testFields = {m_testBytesPerPacket1, m_testFrameSize1, m_testFramesPerSecond1, m_testFrames1, m_testFramesOmit1,
                                                        m_testBytesPerPacket2, m_testFrameSize2, m_testFramesPerSecond2, m_testFrames2, m_testFramesOmit2,
                                                        m_testBytesPerPacket3, m_testFrameSize3, m_testFramesPerSecond3, m_testFrames3, m_testFramesOmit3,
                                                        m_testVideoCodec, m_testVideoCompressionRatio, m_testVideoResolution, m_testVideoResolutionWidth,
                                                        m_testVideoResolutionHeight, m_testAudioCodec, m_testAudioMonoStereo, m_testRttNumTests, m_testRttPort};

    /** The applet configuration. */
    private final AppletConfigField[] m_appletFields = new AppletConfigField[] {
        new AppletConfigField("iptv.adv_vjitter", (byte) 2, "Video Jitter", false),
        new AppletConfigField("iptv.adv_vloss", (byte) 2, "Video Loss", false),
        new AppletConfigField("iptv.adv_vorder", (byte) 2, "Video Packet Order", false),
        new AppletConfigField("iptv.adv_lajitter", (byte) 2, "Left Audio Jitter", false),
        new AppletConfigField("iptv.adv_laloss", (byte) 2, "Left Audio Loss", false),
        new AppletConfigField("iptv.adv_laorder", (byte) 2, "Left Audio Order", false),
        new AppletConfigField("iptv.adv_rajitter", (byte) 2, "Right Audio Jitter", false),
        new AppletConfigField("iptv.adv_raloss", (byte) 2, "Right Audio Loss", false),
        new AppletConfigField("iptv.adv_raorder", (byte) 2, "Right Audio Order", false),
        new AppletConfigField("iptv.hijitter", (byte) 2, "100", false),
        new AppletConfigField("iptv.jitter", (byte) 2, "Packet jitter", false),
        new AppletConfigField("iptv.jitter2c", (byte) 2, "0=00FF80\n3=C0FFC0\n10=FFFFC0\n40=FFC0C0\n100=FF8080", false),
        new AppletConfigField("iptv.vjitterbad", (byte) 2, "Your connection's <b><a href=tab_iptv>video jitter</a></b> was measured as %0 ms, which indicates that it is either too slow or too unpredictable to sustain a constant flow of data. As such, video will suffer from pixelation and dropped frames.", false),
        new AppletConfigField("iptv.vjitterwarn", (byte) 2, "Your connection's <b><a href=tab_iptv>video jitter</a></b> was measured as %0 ms, which indicates that it is beginning to exhibit speed or unpredictability problems with data at this rate. As such, video may suffer from pixelation and dropped frames.", false),
        new AppletConfigField("iptv.vjittergood", (byte) 2, "Your connection's <b><a href=tab_iptv>video jitter</a></b> was measured as %0 ms, which indicates that it is fast and consistent enough to sustain a constant flow of data at the required rate. IPTV video should be of an acceptable quality", false),
        new AppletConfigField("iptv.vjitternone", (byte) 2, "We were unable to measure your connection's <b>video jitter</b>, which would describe how effectively it copes with a stream of video data.", false),
        new AppletConfigField("iptv.vjitterbadnum", (byte) 1, "30", false),
        new AppletConfigField("iptv.vjitterwarnnum", (byte) 1, "8", false),
        new AppletConfigField("iptv.lajitterbad", (byte) 2, "Your connection's <b><a href=tab_iptv>left audio jitter</a></b> was measured as %0 ms, which indicates that it is either too slow or too unpredictable to sustain a constant flow of data. As such, audio will suffer from quality degradation and noise on this channel.", false),
        new AppletConfigField("iptv.lajitterwarn", (byte) 2, "Your connection's <b><a href=tab_iptv>left audio jitter</a></b> was measured as %0 ms, which indicates that it is beginning to exhibit speed or unpredictability problems with data at this rate. As such, audio may suffer from quality degradation and noise on this channel.", false),
        new AppletConfigField("iptv.lajittergood", (byte) 2, "Your connection's <b><a href=tab_iptv>left audio jitter</a></b> was measured as %0 ms, which indicates that it is fast and consistent enough to sustain a constant flow of data at the required rate. IPTV audio should be of an acceptable quality", false),
        new AppletConfigField("iptv.lajitternone", (byte) 2, "We were unable to measure your connection's <b>left audio jitter</b>, which would describe how effectively it copes with a stream of audio data.", false),
        new AppletConfigField("iptv.lajitterbadnum", (byte) 1, "30", false),
        new AppletConfigField("iptv.lajitterwarnnum", (byte) 1, "8", false),
        new AppletConfigField("iptv.rajitterbad", (byte) 2, "Your connection's <b><a href=tab_iptv>right audio jitter</a></b> was measured as %0 ms, which indicates that it is either too slow or too unpredictable to sustain a constant flow of data. As such, audio will suffer from quality degradation and noise on this channel.", false),
        new AppletConfigField("iptv.rajitterwarn", (byte) 2, "Your connection's <b><a href=tab_iptv>right audio jitter</a></b> was measured as %0 ms, which indicates that it is beginning to exhibit speed or unpredictability problems with data at this rate. As such, audio may suffer from quality degradation and noise on this channel.", false),
        new AppletConfigField("iptv.rajittergood", (byte) 2, "Your connection's <b><a href=tab_iptv>right audio jitter</a></b> was measured as %0 ms, which indicates that it is fast and consistent enough to sustain a constant flow of data at the required rate. IPTV audio should be of an acceptable quality", false),
        new AppletConfigField("iptv.rajitternone", (byte) 2, "We were unable to measure your connection's <b>right audio jitter</b>, which would describe how effectively it copes with a stream of audio data.", false),
        new AppletConfigField("iptv.rajitterbadnum", (byte) 1, "30", false),
        new AppletConfigField("iptv.rajitterwarnnum", (byte) 1, "8", false),
        new AppletConfigField("iptv.jitterloss", (byte) 2, "%0ms jitter, %1% loss", false),
        new AppletConfigField("iptv.leftaudio", (byte) 2, "Left Audio", false),
        new AppletConfigField("iptv.loss2c", (byte) 2, "0=00FF80\n1=C0FFC0\n2=FFFFC0\n10=FFC0C0\n100=FF8080", false),
        new AppletConfigField("iptv.graphjitter1", (byte) 2, "IPTV Video Jitter", false),
        new AppletConfigField("iptv.graphjitter2", (byte) 2, "IPTV Left Audio Jitter", false),
        new AppletConfigField("iptv.graphjitter3", (byte) 2, "IPTV Right Audio Jitter", false),
        new AppletConfigField("iptv.mssid", (byte) 2, "Test #", false),
        new AppletConfigField("iptv.packetloss", (byte) 2, "Packet loss", false),
        new AppletConfigField("iptv.rightaudio", (byte) 2, "Right Audio", false),
        new AppletConfigField("iptv.video", (byte) 2, "Video / HDTV", false),
        new AppletConfigField("iptv.isjitter", (byte) 2, "Is your iptv jitter %0 ms?", false),
        new AppletConfigField("iptv.conclusions", (byte) 2, "vjitter\nlajitter\nrajitter\n", false),
        new AppletConfigField("iptv.showstats", (byte) 2, "header/IPTV test statistics\nvjitter\nvloss\nvorder\nlajitter\nlaloss\nlaorder\nrajitter\nraloss\nraorder", false),
        new AppletConfigField("iptvbackgroundoverlay", (byte) 2, "", false),
        new AppletConfigField("iptverror", (byte) 2, "Error: Unable to perform successful IPTV simulation", false),
        new AppletConfigField("iptvtimeout", (byte) 2, "Error: A timeout has occurred during the IPTV simulation. Review timeout settings", false),
        new AppletConfigField("iptvlabel", (byte) 2, "jitter,0,0 ms,-\njitter,100,100 ms,-\nloss,0,0 %,-\nloss,100,100 %,-\n", true),
        new AppletConfigField("iptvworking", (byte) 2, "IPTV simulation started, progress:", false),
    };

    /**
     * Gets the agent-friendly name of the test.
     * @return The agent-friendly name.
     */
    public String getAgentTestFriendlyName()
    {
        return "IPTV simulation";
    }

    /**
     * Gets the description of the plugin.
     * @return a string containing a brief description of the plugin.
     */
    public String getDescription()
    {
        return "The IPTV plugin allows you to perform tests which measure your connection's suitability to TV-over-IP application.";
    }

    /**
     * Gets the displayable name of the plugin.
     * @return a string containing the name of the plugin.
     */
    public String getDisplayName()
    {
        return "IPTV";
    }

    /**
     * Gets the shortened displayable name of the plugin.
     * @return a string containing the shortened name of the plugin.
     */
    public String getShortDisplayName()
    {
        return "MyIPTV";
    }

    /**
     * Gets an array of AppletConfigField objects which describe the language strings required by this module in the applet.
     * @return an array of AppletConfigField objects.
     */
    public AppletConfigField[] getAppletConfigFields()
    {
        return m_appletFields;
    }

    /**
     * Gets the advanced applet configuration text for the plugin.
     * @return a string containing the applet configuration text.
     */
    public String getAppletConfigText()
    {
        return "";
    }

    /**
     * Gets the build number of the plugin.
     * @return the build number.
     */
    public int getBuildNumber()
    {
        return 1;
    }

    /**
     * Gets the minimum required server version to support this plugin.
     * @return the required server version, or -1 if there isn't one.
     */
    public int getMinRequiredServerVersion()
    {
        return -1;
    }

    /**
     * Gets the tab names which are included in the applet.
     * @return an array of strings representing the names of the applet tabs.
     */
    public String[] getAppletTabs()
    {
        return new String[] {"iptv"};
    }

    /**
     * Gets the test names which are included in the applet.
     * @return an array of strings representing the names of the applet tests.
     */
    public String[] getAppletTests()
    {
        return new String[] {"iptv"};
    }

    /**
     * Gets an array of database fields which are supported by this module.
     * @return an array of database fields.
     */
    public DatabaseField[] getDatabaseFields()
    {
        return m_fs;
    }

    /**
     * Gets the database mask for the plugin. This is used to set bits in the database mask showing that new results were added.
     * @return a bitmask for the database.
     */
    public short getDatabaseMask()
    {
        // DB_IPTV is the bit this plugin sets in the database mask when it adds results.
        return DB_IPTV;
    }

    /**
     * Gets substitute values for a database key; this plugin supplies none.
     * @param file the record to regard.
     * @param user true if just one user is being updated and false if all users belonging to a group are being updated.
     * @param values a list of pre-existing values related to the record and its user/group.
     * @return two empty String arrays if the plugin is enabled, otherwise null.
     */
    public String[][] getDatabaseResultSubstitutions(DetailFile file, boolean user, Hashtable values)
    {
        // Two empty rows mean the plugin supplies no substitutions. Null is returned only while
        // the plugin is disabled.
        if (isEnabled())
        {
            String[][] substitutions = new String[2][];
            substitutions[0] = new String[] {};
            substitutions[1] = new String[] {};
            return substitutions;
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets a HttpResponse for a client with some path specified by the url and some parameters specified by params.
     * @param client the client instance which called the plugin.
     * @param url the path that the client specified in the HTTP request.
     * @param params the parameters that the client specified in the HTTP request.
     * @param cookies the cookies that the client specified in the HTTP request.
     * @param groupnames the groups that this client's user belongs to.
     * @param bytesPerPeriod when true, the graph is not served.
     * @return an HttpResponse, or null if the path is not handled here.
     */
    public HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector cookies, Vector groupnames, boolean bytesPerPeriod)
    {
        // With bytesPerPeriod true, a /graph.gif request falls through the else-if and returns
        // null, just like a path this plugin does not handle.
        if (url.equals("/graph.gif") && !bytesPerPeriod)
        {
            // A positive count from the permission check is returned as the response's byte count,
            // and nothing further is done. Zero or less lets the request carry on.
            int bytesWritten = client.doPermission(groupnames, url, 16);
            if (bytesWritten > 0)
            {
                HttpResponse response = new HttpResponse();
                response.bytesWritten = bytesWritten;
                return response;
            }

            long id = 0;
            int serverid = 0;
            try
            {
                // Parse failures, including an absent parameter, are ignored so that the default
                // of 0 stands.
                id = Long.parseLong(params.get("id"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            try
            {
                serverid = Integer.parseInt(params.get("serverid"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            // A missing or non-numeric id leaves id at 0, which skips the lookup, so the request
            // ends in 404 below. On the same failures serverid falls back to 0.
            DetailFile file = (id == 0 ? null : Boot.getDatabase().getDetailFile(id, serverid));

            // The graph draws stream 1 only. It pairs the jtr1 jitters with the los1 key, parsed
            // as y/n flags, whereas the table reads seq1 for its sequence column.
            float[] jitters = file == null ? null : parseFloats(file.getKey("jtr1"));
            boolean[] sequences = file == null ? null : parseBooleans(file.getKey("los1"));
            // 640 by 480 is used when w or h is absent or is not an integer. Parsed values go to
            // the graph unchecked, including zero or negative ones.
            int width = 640;
            int height = 480;
            try
            {
                width = Integer.parseInt(params.get("w"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            try
            {
                height = Integer.parseInt(params.get("h"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            // Only a missing jitter list gives 404. The flag array may still be null and is handed
            // to the graph as it is.
            if (jitters == null)
            {
                return new HttpResponse(404);
            }
            // Both channels default to "y", so each is drawn unless its parameter is given with
            // some value other than exactly "y".
            boolean left = "y".equals(params.get("l", "y"));
            boolean right = "y".equals(params.get("r", "y"));
            VoIPGraph g = new VoIPGraph(jitters, sequences);
            byte[] results = g.drawVoIPGraph(width, height, left, right, "Frame #");
            // A null image from the graph gives 404 rather than an empty 200 response.
            return results == null ? new HttpResponse(404) : new HttpResponse(200, "image/gif", results);
        }
        else if (url.equals("/iptvtable"))
        {
            int bytesWritten = client.doPermission(groupnames, url, 16);
            if (bytesWritten > 0)
            {
                HttpResponse response = new HttpResponse();
                response.bytesWritten = bytesWritten;
                return response;
            }

            long id = 0;
            int serverid = 0;
            try
            {
                id = Long.parseLong(params.get("id"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            try
            {
                serverid = Integer.parseInt(params.get("serverid"));
            }
            catch (Exception e)
            {
                // do nothing
            }
            DetailFile file = (id == 0 ? null : Boot.getDatabase().getDetailFile(id, serverid));

            float[] jitters1 = file == null ? null : parseFloats(file.getKey("jtr1"));
            int[] sizes1 = file == null ? null : parseInts(file.getKey("byt1"));
            boolean[] seqs1 = file == null ? null : parseBooleans(file.getKey("seq1"));
            float[] jitters2 = file == null ? null : parseFloats(file.getKey("jtr2"));
            int[] sizes2 = file == null ? null : parseInts(file.getKey("byt2"));
            boolean[] seqs2 = file == null ? null : parseBooleans(file.getKey("seq2"));
            float[] jitters3 = file == null ? null : parseFloats(file.getKey("jtr3"));
            int[] sizes3 = file == null ? null : parseInts(file.getKey("byt3"));
            boolean[] seqs3 = file == null ? null : parseBooleans(file.getKey("seq3"));

            // Only jtr1 decides the 404 here. A missing, zero or non-numeric id, an unknown
            // record, or a record without jtr1 all end the same way.
            if (jitters1 == null)
            {
                return new HttpResponse(404);
            }

            StringBuffer content = new StringBuffer();
            content.append("Stream 1\r\nFrame #\tJitter\tBytes\tSequence\r\n");
            // Rows follow the length of jtr1, and byt1 and seq1 are read at the same index. Both
            // keys must therefore exist and hold at least as many entries as jtr1, or the loop
            // throws.
            for (int a = 0; a < jitters1.length; a++)
            {
                // A size below 1 prints dashes in the jitter, bytes and sequence columns, so
                // neither the jitter nor the sequence flag is read for that frame.
                content.append(a + "\t" + (sizes1[a] < 1 ? "-\t-\t-" : Util.twoDP(jitters1[a]) + "\t" + sizes1[a] + "\t" + (seqs1[a] ? "y" : "n")) + "\r\n");
            }
            // Stream 2 appears only when byt2 is present and non-empty. Its rows still follow the
            // length of jtr2, so jtr2 must then be present, with byt2 at least as long as it and
            // seq2 covering every frame whose size is 1 or more.
            if (sizes2 != null && sizes2.length > 0)
            {
                content.append("Stream 2\r\nFrame #\tJitter\tBytes\tSequence\r\n");
                for (int a = 0; a < jitters2.length; a++)
                {
                    content.append(a + "\t" + (sizes2[a] < 1 ? "-\t-\t-" : Util.twoDP(jitters2[a]) + "\t" + sizes2[a] + "\t" + (seqs2[a] ? "y" : "n")) + "\r\n");
                }
            }
            // Stream 3 follows the same rule as stream 2, using byt3, jtr3 and seq3.
            if (sizes3 != null && sizes3.length > 0)
            {
                content.append("Stream 3\r\nFrame #\tJitter\tBytes\tSequence\r\n");
                for (int a = 0; a < jitters3.length; a++)
                {
                    content.append(a + "\t" + (sizes3[a] < 1 ? "-\t-\t-" : Util.twoDP(jitters3[a]) + "\t" + sizes3[a] + "\t" + (seqs3[a] ? "y" : "n")) + "\r\n");
                }
            }

            // Only the content type changes with format=excel. The body is the same tab-separated
            // text with CRLF line ends either way.
            return new HttpResponse(200, "excel".equals(params.get("format")) ? "application/vnd.ms-excel" : "text/plain", content.toString());
        }
        // Any other path returns null, which leaves the request for something else to answer.
        return null;
    }

    /**
     * Parses a string of comma-delimited integers into an array of integers.
     * @param line the string.
     * @return an array of integers or null if the string is null.
     */
    private static int[] parseInts(String line)
    {
        if (line == null)
        {
            return null;
        }
        // StringTokenizer skips empty tokens, so "3,,4" gives two entries, and an empty string
        // gives an empty array rather than null. A non-numeric token throws NumberFormatException,
        // which reaches the caller.
        StringTokenizer tokens = new StringTokenizer(line, ",");
        int[] ints = new int[tokens.countTokens()];
        for (int a = 0; a < ints.length; a++)
        {
            ints[a] = Integer.valueOf(tokens.nextToken()).intValue();
        }
        return ints;
    }

    /**
     * Parses a string of comma-delimited floats into an array of floats.
     * @param line the string.
     * @return an array of floats or null if the string is null.
     */
    private static float[] parseFloats(String line)
    {
        if (line == null)
        {
            return null;
        }
        // Tokenizing works as in parseInts. Float.valueOf trims surrounding whitespace, so " 4.5"
        // parses here, while Integer.valueOf in parseInts rejects " 4".
        StringTokenizer tokens = new StringTokenizer(line, ",");
        float[] floats = new float[tokens.countTokens()];
        for (int a = 0; a < floats.length; a++)
        {
            floats[a] = Float.valueOf(tokens.nextToken()).floatValue();
        }
        return floats;
    }

    /**
     * Parses a string of comma-delimited y/n values into an array of booleans.
     * @param line the string.
     * @return an array of booleans or null if the string is null.
     */
    private static boolean[] parseBooleans(String line)
    {
        if (line == null)
        {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(line, ",");
        boolean[] b = new boolean[tokens.countTokens()];
        for (int a = 0; a < b.length; a++)
        {
            // Only an exact lower-case "y" becomes true. "Y", "yes" and anything else become
            // false.
            b[a] = "y".equals(tokens.nextToken());
        }
        return b;
    }

    /**
     * Gets the relevant MSS options. This is an array of size 2 where the first element holds the keys and the second the values.
     * @return the MSS options, or null if the plugin is disabled.
     */
    public Object[][] getMSSOptions()
    {
        if (isEnabled())
        {
            Object[][] options = new Object[2][4];
            // Keys and values pair by index: iptv.port1 goes with the first server port, and so
            // on. These rows replace the ones allocated above, so each row holds three entries.
            options[0] = new String[] {"iptv.port1", "iptv.port2", "iptv.port3"};
            options[1] = new Object[] {new Integer(IPTVINI.getIPTVServer1Port()), new Integer(IPTVINI.getIPTVServer2Port()), new Integer(IPTVINI.getIPTVServer3Port())};
            return options;
        }
        return null;
    }

    /**
     * Gets the name of the plugin.
     * @return a string containing the name of the plugin.
     */
    public String getName()
    {
        return "iptv";
    }

    /**
     * Gets a collection of configuration fields for tests.
     * @return an array of test spec configuration fields.
     */
    public TestSpecConfigField[] getTestSpecConfigFields()
    {
        return m_testFields;
    }

    /**
     * Retrieves configuration keys and values for the server-side MSS web-server
     * @return an array of Strings containing the keys and values to replace in the HTML
     */
    public String[][] getServerConfig()
    {
        if (isEnabled())
        {
            // Row 0 holds placeholder names and row 1 their replacements for the server's HTML
            // pages.
            String[][] config = new String[2][];
            config[0] = new String[]
                {
                    "ALLOWIPTVTESTCHECKED",
                    "IPTVPORT1", "IPTVPORT2", "IPTVPORT3"
                };
            // Values line up with the keys above by index. The checkbox placeholder becomes
            // "checked" or an empty string.
            config[1] = new String[]
                {
                    (IPTVINI.isIPTVServerEnabled() ? "checked" : ""),
                    "" + IPTVINI.getIPTVServer1Port(), "" + IPTVINI.getIPTVServer2Port(), "" + IPTVINI.getIPTVServer3Port()
                };
            return config;
        }
        else
        {
            return null;
        }
    }

    /**
     * Property changes in the server-configuration are resolved by calling this method for all active plugins.
     */
    public void reconfigureServer()
    {
        // This is skipped before startup and after shutdown, when no server exists.
        if (isEnabled() && m_iptvServer != null)
        {
            m_iptvServer.reconfigure();
        }
    }

    /**
     * Transfers server-configuration settings from the HTTP request to the INI file
     * @param params the parameters of the HTTP request between the browser and the web-server
     */
    public void setServerConfig(KeyValueLine params)
    {
        // The test is stored as enabled only when the parameter is exactly "yes" and the plugin
        // itself is enabled, so a disabled plugin always stores false.
        IPTVINI.setIPTVServerEnabled("yes".equals(params.get("allowiptvtest")) && isEnabled());
        // Absent ports fall back to 554, 555 and 556. The long is narrowed to int, so values
        // outside the int range wrap.
        IPTVINI.setIPTVServer1Port((int) params.get("iptvport1", 554L));
        IPTVINI.setIPTVServer2Port((int) params.get("iptvport2", 555L));
        IPTVINI.setIPTVServer3Port((int) params.get("iptvport3", 556L));
    }

    /**
     * Stops the plugin.
     * @return true if the plugin shutdown successfully and false if it didn't (it should not be deemed shutdown if this is false).
     */
    protected boolean shutdown()
    {
        // The server is stopped first and the reference dropped after. Later startServer,
        // stopServer and reconfigureServer calls then do nothing until startup runs again.
        stopServer();
        m_iptvServer = null;
        return true;
    }

    /**
     * Starts the server.
     */
    public boolean startServer()
    {
        // Starting needs three things: the plugin enabled, the INI flag set, and startup to have
        // run. Otherwise nothing happens, yet true is still returned.
        if (isEnabled() && IPTVINI.isIPTVServerEnabled() && m_iptvServer != null) m_iptvServer.start();
        return true;
    }

    /**
     * Starts the plugin.
     * @return true if the plugin started successfully and false if it didn't (it should not be deemed started if this is false).
     */
    protected boolean startup()
    {
        // Startup only creates the server. It does not run until startServer is called.
        m_iptvServer = new IPTVServer();
        return true;
    }

    /**
     * Stops the server.
     */
    public boolean stopServer()
    {
        // This does nothing before startup or after shutdown, and always returns true.
        if (m_iptvServer != null) m_iptvServer.stop();
        return true;
    }
}
