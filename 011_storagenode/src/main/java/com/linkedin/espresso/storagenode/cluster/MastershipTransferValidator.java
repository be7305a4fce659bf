package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;

/**
 * Validator for Mastership Transition check. It validates for the following scenarios
 * 1) <code>localSCN</code> is valid
 * 2) If the local generation differs from the current global one, the local sequence is not greater
 * than the global sequence recorded for the local generation
 * 3) If the <code>localSCN</code> generation is lower than the <code>currentGlobalSCN</code> one,
 * the last known master SCN generation must be the same as the current global generation
 */
public class MastershipTransferValidator
{
  private final EspressoSCN _currentGlobalHwmSCN;
  private final EspressoSCN _localHwmSCN;
  private final EspressoSCN _globalHwmSCNForLocalGen;
  private String _msgPrefix;
  private EspressoSCN _lastKnownMasterGen;

  public MastershipTransferValidator(Partition partition,
                                     EspressoSCN localSCN,
                                     EspressoSCN currentGlobalHwmSCN,
                                     EspressoSCN globalHwmSCNForLocalGen,
                                     EspressoSCN lastKnownMasterGen)
  {
    _localHwmSCN = localSCN;
    _currentGlobalHwmSCN = currentGlobalHwmSCN;
    _globalHwmSCNForLocalGen = globalHwmSCNForLocalGen;
    _lastKnownMasterGen = lastKnownMasterGen;

    _msgPrefix = "Inconsistency found for " + partition.toString();
  }

  /**
   * Order: the local SCN is checked even when no global SCN exists yet. The sequence check runs
   * before the generation check, so its message is the one thrown when both would fail.
   */
  public void validate() throws EspressoException
  {
    /**
     * Validate SCN
     */
    validateSCN();

    /**
     * If no global SCN is recorded yet, just return
     */
    if (_currentGlobalHwmSCN == null) return;

    validateLocalSequence();
    validateLocalGeneration();
  }

  private void validateLocalGeneration() throws EspressoException
  {
    /**
     * Generation check to verify that if <code>_localSCN</code> local generation is 
     * less than the current global one, then last known master generation should be 
     * equal to current global one.
     */
    if (_currentGlobalHwmSCN.getGeneration() > _localHwmSCN.getGeneration() &&
         (_lastKnownMasterGen == null ||
          (_lastKnownMasterGen.getGeneration() != _currentGlobalHwmSCN.getGeneration())))
    {
        // Example: with local gen 3 and global gen 5, this passes only if the last known master is
        // at gen 5. A null last known master fails. A local generation equal to or above the
        // global one never fails here.
        String msg = String.format("%s. Local SCN HWM:%s is lower than recorded global SCN:%s",
                _msgPrefix, _localHwmSCN.toString(), _currentGlobalHwmSCN.toString());
        if (_lastKnownMasterGen != null)
          msg = (msg + String.format(". Last known master SCN = %s", _lastKnownMasterGen.toString()));
        throw new EspressoException(msg);
    }
  }

  private void validateLocalSequence() throws EspressoException
  {
    /**
     * Sequence validation logic. Checks if local SCN sequence for local generation is not ahead of global one
     */
    boolean isCurrentGlobalGenSameAsLocalGen = (_currentGlobalHwmSCN.getGeneration() == _localHwmSCN.getGeneration());
    // Skipped when the generations match or no global HWM exists for the local generation.
    // Example: local (gen 3, seq 50), global gen 5, and global HWM for gen 3 at seq 40 throws,
    // because 50 > 40.
    if (!isCurrentGlobalGenSameAsLocalGen &&
        _globalHwmSCNForLocalGen != null &&
        (_localHwmSCN.getSequence() > _globalHwmSCNForLocalGen.getSequence()))
    {
      String msg = String.format("%s. Local sequence:%d for generation:%d is greater than global sequence:%d",
          _msgPrefix, _localHwmSCN.getSequence(),
          _localHwmSCN.getGeneration(),
          _globalHwmSCNForLocalGen.getSequence());
      throw new EspressoException(msg);
    }
  }

  private void validateSCN() throws EspressoException
  {
    if (!_localHwmSCN.isValidSCN())
    {
      String msg = String.format("%s. Invalid local SCN HWM:%s", _msgPrefix, _localHwmSCN.toString());
      throw new EspressoException(msg);
    }

  }

}
