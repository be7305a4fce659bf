package com.linkedin.espresso.common.keygenimpl;

/**
 * Hands out ranges of fresh numeric keys for a table.
 */
public interface KeyRangeGenerator
{
  /**
   * Reserves the next <code>count</code> keys of the table.
   */
  Range generateKeyRange(String db, String table, int count) throws KeyGenerationException;

  void shutdown();

  /**
   * A range of keys, both ends included.
   */
  public static class Range
  {
    private final int _startInclusive;
    private final int _endInclusive;

    public Range(int startInclusive, int endInclusive)
    {
      _startInclusive = startInclusive;
      _endInclusive = endInclusive;
    }

    public int getStartInclusive()
    {
      return _startInclusive;
    }

    public int getEndInclusive()
    {
      return _endInclusive;
    }

    @Override
    public String toString()
    {
      return "[" + _startInclusive + ", " + _endInclusive + "]";
    }
  }
}
