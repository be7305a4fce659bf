/*
 * Checks that EspressoSCN orders by generation before sequence, that its packed long form keeps
 * that order, and that an SCN survives conversion to a long and parsing from both string forms.
 */
package com.linkedin.espresso.common;

import org.testng.Assert;
import org.testng.annotations.Test;

public class EspressoSCNTest
{
  @Test
  public void testOrderFollowsGenerationThenSequence()
  {
    EspressoSCN a = new EspressoSCN(1, 7);
    EspressoSCN b = new EspressoSCN(2, 1);
    Assert.assertTrue(a.compareTo(b) < 0);
    // The long from getSCN must order the same way as compareTo, so a larger sequence in an older
    // generation still sorts first.
    Assert.assertTrue(a.getSCN() < b.getSCN());
    Assert.assertTrue(a.compareTo(a.nextSCN()) < 0);
    Assert.assertTrue(EspressoSCN.EMPTY_SCN.compareTo(EspressoSCN.START_SCN) < 0);
    Assert.assertTrue(EspressoSCN.START_SCN.isValidSCN());
    Assert.assertFalse(new EspressoSCN(-1, -1).isValidSCN());
  }

  @Test
  public void testRoundTrips()
  {
    EspressoSCN scn = new EspressoSCN(3, Integer.MAX_VALUE);
    Assert.assertEquals(new EspressoSCN(scn.getSCN()), scn);
    Assert.assertEquals(EspressoSCN.parseSCN(scn.toString()), scn);
    Assert.assertEquals(EspressoSCN.parseSCN(Long.toString(scn.getSCN())), scn);
    Assert.assertEquals(new EspressoSCN(EspressoSCN.EMPTY_SCN.getSCN()), EspressoSCN.EMPTY_SCN);
    Assert.assertNull(EspressoSCN.parseSCN(null));
  }
}
