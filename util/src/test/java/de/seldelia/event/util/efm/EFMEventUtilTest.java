/*
 * Checks the event parameter helpers of EFMEventUtil: unit and time parameters, values copied from
 * a zero-conf meta info map, and the distance between two RMC position sentences.
 */
package de.seldelia.event.util.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class EFMEventUtilTest {
	@Test
	public void generalParametersForOneAndForSeveralUnits() {
		Properties single = new Properties();
		EFMEventUtil.addGeneralParameters(single, Collections.singletonList(7L), 1000L);
		assertEquals("7", single.getProperty("u"));
		assertEquals("1000", single.getProperty("t"));

		Properties several = new Properties();
		// With two or more units the key u is left out, and the ids are numbered from 1 in list
		// order as u1, u2.
		EFMEventUtil.addGeneralParameters(several, Arrays.asList(7L, 8L), 1000L);
		assertNull(several.getProperty("u"));
		assertEquals("7", several.getProperty("u1"));
		assertEquals("8", several.getProperty("u2"));
	}

	@Test
	public void zeroConfParameters() {
		Map<String, Object> metaInfo = new HashMap<String, Object>();
		metaInfo.put("hwsn", "123456789012345");
		metaInfo.put("hwType", "lite");
		Properties event = new Properties();
		// Only the hwsn and hwType entries of the meta info are checked, next to the time under t.
		EFMEventUtil.addZeroConfParameters(event, 42L, metaInfo);
		assertEquals("123456789012345", event.getProperty("hwsn"));
		assertEquals("lite", event.getProperty("hwType"));
		assertEquals("42", event.getProperty("t"));
	}

	@Test
	public void distanceBetweenTwoRmcRecords() {
		// Berlin (52.5200 N, 13.4050 E) to Paris (48.8566 N, 2.3522 E): about 878 km.
		String berlin = "$GPRMC,120000,A,5231.200,N,01324.300,E,0.0,0.0,231226,,*00";
		// Positions are degrees and minutes: 5231.200 N is 52 degrees 31.2 minutes, 52.52 degrees,
		// and 00221.132 E is 2.3522 degrees.
		String paris = "$GPRMC,120000,A,4851.396,N,00221.132,E,0.0,0.0,231226,,*00";
		// The distance is in meters, with 1500 allowed either side of 877500; a null sentence
		// gives -1.
		assertEquals(877500, EFMEventUtil.getDistance(berlin, paris), 1500);
		assertEquals(0, EFMEventUtil.getDistance(paris, paris), 0.001);
		assertEquals(-1, EFMEventUtil.getDistance(berlin, null), 0);
	}
}
