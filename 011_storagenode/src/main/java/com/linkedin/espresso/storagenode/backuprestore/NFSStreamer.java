/*
 * Streams and fetches backups through a file path by delegating both operations to a
 * SingleNodeStreamer built over a BackupPathResolver rooted at the NFS path. StaticConfig holds
 * the fixed root path, and Config is the mutable builder that produces it.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

import java.io.File;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Implements streaming data via NFS. For the implementation to work, backupRoot value has to be NFS-mounted
 */
public class NFSStreamer implements StreamingHelper
{
  private final int _numCompressionThreads;
  private final BackupPathResolver _resolver;
  private final SingleNodeStreamer _localStreamer;

  public static final Logger LOG = Logger.getLogger(NFSStreamer.class);

  public NFSStreamer(StaticConfig nfsConfig, String backupType, int numCompressionThreads)
  {
     // Only the root path is read from the config.
     this(nfsConfig.getNfsRootPath(), backupType, numCompressionThreads);
  }

  public NFSStreamer(String nfsRootPath, String backupType, int numCompressionThreads)
  {
    // Backup paths resolve under the NFS root and the given backup type, and the same compression
    // thread count is handed to the local streamer.
    this._resolver = new BackupPathResolver(nfsRootPath, backupType);
    this._numCompressionThreads = numCompressionThreads;
    this._localStreamer = new SingleNodeStreamer(_resolver, _numCompressionThreads);
  }

  @Override
  public BackupFileURI streamData(Partition p, NamedPipe pipe, EspressoSCN scn, long blockingTimeOnPipe, long startedUtcTimeMillis) throws StreamingException
  {
    return _localStreamer.streamData(p, pipe, scn, blockingTimeOnPipe, startedUtcTimeMillis);
  }

  @Override
  public BackupResponse fetchStreamedData(BackupFileURI uri, int port, String path, File outputDir) throws StreamingException
  {
    return _localStreamer.fetchStreamedData(uri, port, path, outputDir);
  }



  public static class StaticConfig
  {
    private final String _nfsRootPath;

    public StaticConfig(String nfsRootPath)
    {
      // The path is final, so a StaticConfig never changes after construction.
      this._nfsRootPath = nfsRootPath;
    }

    public String getNfsRootPath()
    {
      return this._nfsRootPath;
    }

  }

  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Default root used when setNfsRootPath is never called.
     */
    private String _nfsRootPath = "/tmp/NFS-TESTING";

    public Config() throws UnknownHostException
    {
    }

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // Each build takes the path current at that moment; later setter calls do not change
      // StaticConfigs already built.
      return new StaticConfig(_nfsRootPath);
    }

    public String getNfsRootPath()
    {
      return this._nfsRootPath;
    }

    public void setNfsRootPath(String _nfsRootPath)
    {
      this._nfsRootPath = _nfsRootPath;
    }

  }
}
