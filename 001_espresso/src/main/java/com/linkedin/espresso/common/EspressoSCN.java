package com.linkedin.espresso.common;

/**
 * The System Change Number of a partition: a mutation generation (a new one starts with every
 * mastership change) and a sequence number within that generation. Both pack into one long,
 * the generation in the high 32 bits and the sequence in the low 32 bits, so the packed longs
 * order the same way as the SCNs.
 */
public class EspressoSCN implements Comparable<EspressoSCN>
{
  /** The SCN of a partition that has no writes yet: the one its first write takes (sequences start at 1) */
  public static final EspressoSCN START_SCN = new EspressoSCN(0, 1);
  /** An unknown/unset SCN */
  public static final EspressoSCN EMPTY_SCN = new EspressoSCN(-1, -1);

  private final int _generation;
  private final int _sequence;

  public EspressoSCN(int generation, int sequence)
  {
    _generation = generation;
    _sequence = sequence;
  }

  /**
   * @param scn the packed form, as returned by {@link #getSCN()}
   */
  public EspressoSCN(long scn)
  {
    this((int) (scn >> 32), (int) scn);
  }

  /**
   * Parses what {@link #toString()} writes ("generation:sequence"); a plain number is read as the
   * packed form. Returns null for null.
   */
  public static EspressoSCN parseSCN(String str)
  {
    if (str == null)
    {
      return null;
    }
    str = str.trim();
    int sep = str.indexOf(':');
    if (sep < 0)
    {
      return new EspressoSCN(Long.parseLong(str));
    }
    return new EspressoSCN(Integer.parseInt(str.substring(0, sep)), Integer.parseInt(str.substring(sep + 1)));
  }

  public int getGeneration()
  {
    return _generation;
  }

  public int getSequence()
  {
    return _sequence;
  }

  /**
   * @return the generation and sequence packed into one long
   */
  public long getSCN()
  {
    return ((long) _generation << 32) | (_sequence & 0xFFFFFFFFL);
  }

  /**
   * @return false for the unknown SCN (negative generation or sequence)
   */
  public boolean isValidSCN()
  {
    return _generation >= 0 && _sequence >= 0;
  }

  /**
   * @return the SCN that follows this one in the same generation
   */
  public EspressoSCN nextSCN()
  {
    return new EspressoSCN(_generation, _sequence + 1);
  }

  @Override
  public int compareTo(EspressoSCN other)
  {
    if (_generation != other._generation)
    {
      return _generation < other._generation ? -1 : 1;
    }
    return _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof EspressoSCN))
    {
      return false;
    }
    EspressoSCN other = (EspressoSCN) o;
    return _generation == other._generation && _sequence == other._sequence;
  }

  @Override
  public int hashCode()
  {
    return 31 * _generation + _sequence;
  }

  @Override
  public String toString()
  {
    return _generation + ":" + _sequence;
  }
}
