package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Checks a replica's SCN of a partition against the partition's master high-water marks. Each
 * generation ends where the master of the next generation found it (the next entry's
 * previous-generation end): a replica whose SCN lies beyond that end holds writes the cluster lost,
 * and is inconsistent.
 */
public class ConsistencyChecker
{
  private static final Logger LOG = Logger.getLogger(ConsistencyChecker.class);

  private final Partition _partition;
  private final MasterHighwaterMarkStore _hwmStore;

  public ConsistencyChecker(Partition partition, MasterHighwaterMarkStore hwmStore)
  {
    _partition = partition;
    _hwmStore = hwmStore;
  }

  /**
   * Checks the local SCN against every later generation recorded.
   */
  public void checkConsistency(EspressoSCN localScn) throws Exception
  {
    checkConsistency(localScn, localScn.getGeneration(), Integer.MAX_VALUE);
  }

  /**
   * Checks the local SCN against the generations startGen..endGen recorded.
   *
   * @throws EspressoException if the local SCN lies beyond the end of its generation
   */
  public void checkConsistency(EspressoSCN localScn, int startGen, int endGen) throws Exception
  {
    MasterHighwaterMarkEntry next = getNextGenerationEntry(localScn, startGen, endGen);
    if (next == null || next.getPrevGenerationEnd() == null)
    {
      return;
    }
    EspressoSCN genEnd = next.getPrevGenerationEnd();
    if (localScn.compareTo(genEnd) > 0)
    {
      throw new EspressoException("Partition " + _partition + " has local SCN " + localScn
          + " beyond the end " + genEnd + " of its generation (generation " + next.getSCN().getGeneration()
          + " was started by " + next.getMaster() + ")");
    }
    LOG.debug("Partition " + _partition + " at " + localScn + " is consistent with " + next);
  }

  /**
   * @return the SCN following scn once every generation that ended right at it (no writes after scn)
   *         is skipped: the start SCN of the first generation that did not, or scn itself
   */
  public EspressoSCN skipEmptySCNRange(EspressoSCN scn) throws Exception
  {
    MasterHighwaterMarkEntry next = getNextGenerationEntry(scn, scn.getGeneration(), Integer.MAX_VALUE);
    while (next != null && scn.equals(next.getPrevGenerationEnd()))
    {
      scn = next.getSCN();
      next = getNextGenerationEntry(scn, scn.getGeneration(), Integer.MAX_VALUE);
    }
    return scn;
  }

  /**
   * @return the entry of the lowest generation above the SCN's, within startGen..endGen; null if none
   */
  private MasterHighwaterMarkEntry getNextGenerationEntry(EspressoSCN scn, int startGen, int endGen)
      throws Exception
  {
    MasterHighwaterMarkEntry next = null;
    Iterator<MasterHighwaterMarkEntry> entries = _hwmStore.getEntriesIterator(_partition);
    while (entries.hasNext())
    {
      MasterHighwaterMarkEntry entry = entries.next();
      int gen = entry.getSCN().getGeneration();
      if (gen > scn.getGeneration() && gen >= startGen && gen <= endGen
          && (next == null || gen < next.getSCN().getGeneration()))
      {
        next = entry;
      }
    }
    return next;
  }
}
