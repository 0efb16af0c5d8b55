/*
 * Collects one timing per slot for a session and turns the timings into a byte report on demand.
 * addData stores, for a slot number in range, the difference between U.time() now and at
 * construction. getDataPage freezes the slots into big-endian ints once and returns the report's
 * first bytes.
 */
package lorlalor.iptv;

import com.visualware.util.U;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IPTVSession {

    private int[] m_sessionData;
    private byte[] m_sessionReport;
    private long m_lTime;

    public IPTVSession(int nbrpackets) {

        // -1 marks slots that never received a value.
        m_sessionData = new int[nbrpackets];
        for (int i = 0; i < nbrpackets; i++) {
            m_sessionData[i] = -1;
        }
        m_lTime = U.time();
    }

    public void addData(long packetNo) {
        int pn = (int) packetNo;

        // Out-of-range numbers, including negatives after the cast to int, are ignored.
        if ((pn < m_sessionData.length) && (pn >= 0)) {
            int rtt = (int) (U.time() - m_lTime);
            m_sessionData[pn] = rtt;
        }

    }

    private synchronized void finishTest() {
        if (m_sessionData != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {

                for (int i = 0; i < m_sessionData.length; i++) {
                    dos.writeInt(m_sessionData[i]);
                }

                m_sessionReport = baos.toByteArray();
                m_sessionData = null;
                baos.close();
            } catch (IOException e) {
            }
        }
    }

    public byte[] getDataPage(int maxSize) {
        finishTest();                                       // collates the final data
        // Example: 5 slots give a 20-byte report, and maxSize 8 returns only the first two values.
        byte[] bArray = new byte[Math.min(maxSize, m_sessionReport.length)];
        System.arraycopy(m_sessionReport, 0, bArray, 0, bArray.length);
        return bArray;
    }

    public long getTime() {
        return m_lTime;
    }

}
