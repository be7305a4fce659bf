/*
 * Last upstream handler of the engine's pipeline. A decoded LightWeightRequest has its JSON body
 * read for a command and two arguments, then an external script is started with those arguments
 * plus the database, partition and table from the resource key, and its standard output is written
 * back as a String. Raw HttpRequests are marked and passed on, and exceptions end either in a
 * closed channel or in a written error response.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.storagenode.impl.EspressoResponseObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class LightWeightRequestHandler extends SimpleChannelUpstreamHandler
{
    private static final String MODULE = LightWeightRequestHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(MODULE);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
    { 
    	Throwable cause = e.getCause(); 
        handleException(ctx, cause);
    }


    /**
     * I/O failures, a closed channel included, only close the connection; every other cause
     * becomes an error response written on the channel.
     */
    private void handleException(ChannelHandlerContext ctx, Throwable cause)
    {
        // it helps to have some information about the failed operation
    	LOG.error("Handling Exception", cause);
    	if (cause instanceof ClosedChannelException || cause instanceof IOException)
     	{
            ctx.getChannel().close();
            return;
        }
        else
        {
        	EspressoResponse response = EspressoResponseObjectFactory.createNewEspressoErrorResponse(cause, null);
        	ctx.getChannel().write(response);
        }
    }



    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		    	
        final boolean isDebugLogEnabled = LOG.isDebugEnabled();

        // A separate if, so a Throwable message is handled here and then also reaches the final
        // else and is passed upstream.
        if (e.getMessage() instanceof Throwable) 
        {
              Throwable exc = (Throwable)e.getMessage();
              handleException(ctx, exc);
            //TODO: Verify this is caught
        }
        if (e.getMessage() instanceof HttpRequest) 
        {	
            HttpRequest httpRequest = (HttpRequest)e.getMessage();
	    if (isDebugLogEnabled) {
                LOG.debug("Found an http Request for real in the handler, uri = " + httpRequest.getUri() + " seen = " + 
                httpRequest.containsHeader("foobar-trace"));
	    }
            // The mark lets a later pass see through containsHeader that this request was already
            // seen, which the debug line above reports.
            httpRequest.setHeader("foobar-trace", "seen");
            ctx.sendUpstream(e);
        }
        else if (e.getMessage() instanceof LightWeightRequest) 
		{
			//TODO: Possible NonExistant exceptions
			boolean written = false;
			
			try {
            LightWeightRequest cloudRequest = (LightWeightRequest)e.getMessage();
		    byte[] oldNewVals = cloudRequest.getData();
			
			// The body must be a JSON object with arg1, arg2 and cmd; a missing key makes toString
			// throw NullPointerException, which the catch below turns into a FAILURE reply.
			Map<String, Object> mapObj = BlobInspector.getMapFromJson(oldNewVals);
			PartitionUnawareResourceKey dbKey = cloudRequest.getKey();
			//TODO: What happens if this empty or otherwise wrong?
			String partitionNumber = dbKey.getKeyParts()[0];
      // The partition number is taken as the first key part, next to the database and table names.
      String dbName = dbKey.getDbName();
      String tableName = dbKey.getTableName();
			String arg1 = mapObj.get("arg1").toString();
			String arg2 = mapObj.get("arg2").toString();
			String cmd = mapObj.get("cmd").toString();

      ProcessBuilder pb = null;
      // Either value of cmd starts the same script with the same five arguments.
      if(cmd.equals("docCountGetter")) {
      
        pb = new ProcessBuilder("/export/apps/espresso/espresso-tools/bin/index-docCount-getter.sh", arg1,arg2,dbName,partitionNumber,tableName);
      } else {
        pb = new ProcessBuilder("/export/apps/espresso/espresso-tools/bin/index-docCount-getter.sh",arg1,arg2,dbName,partitionNumber,tableName);
      }
			Process p = pb.start();
			// Only standard output is read, in 100000-byte chunks until end of stream, so the
			// reply waits until the script closes its output.
			byte[] b = new byte[100000];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = p.getInputStream();
			int bytesRead;
			while ((bytesRead = in.read(b)) != -1) {
				out.write(b, 0, bytesRead);
			}
			// only the bytes actually read, not the unused rest of the buffer
			e.getChannel().write(new String(out.toByteArray()));
      System.out.println("sending out success");
			written = true;
			} catch (Exception ex) {
					ex.printStackTrace();
					// written turns true only after the success write, so the failure text goes
					// out only when the output never did.
					if(!written) {
						e.getChannel().write("FAILURE " + ex.getMessage());
					}
			}

		}
        else
        {
            //send it upstream anyway (which is correct behavior since some other modules further upstream
            //may want to handle the messageReceived events
            ctx.sendUpstream(e);
        }
    }

}
