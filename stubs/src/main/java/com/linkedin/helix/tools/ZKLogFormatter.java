// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.tools;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.jute.BinaryInputArchive;
import org.apache.jute.Record;
import org.apache.zookeeper.ZooDefs.OpCode;
import org.apache.zookeeper.server.persistence.FileHeader;
import org.apache.zookeeper.server.persistence.FileTxnLog;
import org.apache.zookeeper.server.util.SerializeUtils;
import org.apache.zookeeper.txn.CreateTxn;
import org.apache.zookeeper.txn.DeleteTxn;
import org.apache.zookeeper.txn.SetDataTxn;
import org.apache.zookeeper.txn.TxnHeader;

/**
 * Prints a ZooKeeper transaction log one transaction a line:
 * {@code time:<ms> session:0x.. cxid:0x.. zxid:0x.. type:create|setData|delete|... path:<p> data:<text>}.
 */
public class ZKLogFormatter
{
  /** @param args "log" &lt;txn log file&gt; [&lt;output file&gt;, else stdout] */
  public static void main(String[] args) throws Exception
  {
    // This stub accepts only "log", while Helix's ZKLogFormatter also takes "snapshot" to print a
    // ZooKeeper snapshot file.
    if (args.length < 2 || !"log".equals(args[0]))
    {
      System.err.println("USAGE: ZKLogFormatter log <txnLogFile> [outputFile]");
      return;
    }
    PrintWriter out = args.length > 2 ? new PrintWriter(args[2], "UTF-8") : new PrintWriter(System.out);
    try
    {
      formatLog(args[1], out);
    }
    finally
    {
      out.close();
    }
  }

  private static void formatLog(String logFile, PrintWriter out) throws IOException
  {
    FileInputStream fis = new FileInputStream(logFile);
    try
    {
      BinaryInputArchive logStream = BinaryInputArchive.getArchive(new BufferedInputStream(fis));
      FileHeader header = new FileHeader();
      header.deserialize(logStream, "fileheader");
      if (header.getMagic() != FileTxnLog.TXNLOG_MAGIC)
      {
        throw new IOException("not a ZooKeeper transaction log: " + logFile);
      }
      while (true)
      {
        long crcValue;
        byte[] bytes;
        try
        {
          crcValue = logStream.readLong("crcvalue");
          bytes = logStream.readBuffer("txnEntry");
        }
        catch (EOFException e)
        {
          break;
        }
        if (bytes == null || bytes.length == 0)
        {
          break; // end of the written part of a preallocated log
        }
        Checksum crc = new Adler32();
        crc.update(bytes, 0, bytes.length);
        if (crcValue != crc.getValue())
        {
          throw new IOException("CRC mismatch in " + logFile);
        }
        TxnHeader hdr = new TxnHeader();
        Record txn = SerializeUtils.deserializeTxn(bytes, hdr);
        out.println(formatTxn(hdr, txn));
        if (logStream.readByte("EOR") != 'B')
        {
          throw new EOFException("last transaction was partial");
        }
      }
    }
    finally
    {
      fis.close();
    }
  }

  private static String formatTxn(TxnHeader hdr, Record txn)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("time:").append(hdr.getTime()).append(" session:0x").append(Long.toHexString(hdr.getClientId()))
        .append(" cxid:0x").append(Long.toHexString(hdr.getCxid())).append(" zxid:0x")
        .append(Long.toHexString(hdr.getZxid())).append(" type:").append(opName(hdr.getType()));
    if (txn instanceof CreateTxn)
    {
      CreateTxn create = (CreateTxn) txn;
      sb.append(" path:").append(create.getPath()).append(" data:").append(text(create.getData()));
    }
    else if (txn instanceof SetDataTxn)
    {
      SetDataTxn set = (SetDataTxn) txn;
      sb.append(" path:").append(set.getPath()).append(" data:").append(text(set.getData()));
    }
    else if (txn instanceof DeleteTxn)
    {
      sb.append(" path:").append(((DeleteTxn) txn).getPath());
    }
    return sb.toString();
  }

  /** the data as one line of text (ZNRecord JSON is written compact) */
  private static String text(byte[] data)
  {
    if (data == null)
    {
      return "null";
    }
    try
    {
      return new String(data, "UTF-8").replaceAll("\\s+", "");
    }
    catch (IOException e)
    {
      return "";
    }
  }

  private static String opName(int type)
  {
    switch (type)
    {
    case OpCode.create:
      return "create";
    case OpCode.delete:
      return "delete";
    case OpCode.setData:
      return "setData";
    case OpCode.createSession:
      return "createSession";
    case OpCode.closeSession:
      return "closeSession";
    case OpCode.error:
      return "error";
    case OpCode.multi:
      return "multi";
    default:
      return "unknown" + type;
    }
  }
}
