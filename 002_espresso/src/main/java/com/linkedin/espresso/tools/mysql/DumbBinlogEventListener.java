/*
 * Binlog event listener that decodes nothing: it writes each received event to the logger passed
 * to its constructor at INFO level, so raw events can be viewed without any schema lookup.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;

import org.apache.log4j.Logger;

public class DumbBinlogEventListener
        implements BinlogEventListener {
    private final Logger _log;

    public DumbBinlogEventListener(final Logger log) {
        _log = log;
    }

    // ///////////////////////////////////////////////////////
    // /////////////////// INTERFACE ////////////////////////
    // ///////////////////////////////////////////////////////

    @Override
    public void onEvents(BinlogEventV4 event) {
        _log.info(event);
    }
}
