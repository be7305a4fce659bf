/*
 * Gives a blocking, paged Iterator over the parts returned by GET requests against one table. The
 * rows are chosen either by key parts or by a partition id sent in a header. A daemon producer
 * thread fetches pages of _pageSize rows, starting at _currentStart, and adds their parts to a
 * queue; hasNext and next read from that queue. All three share _queue, _hasNext and _seenError
 * under _lock. The producer waits on _consumeDone while the queue holds more than one page.
 * Consumers wait on _produceDone until the queue has an item or the producer has stopped.
 */
package com.linkedin.espresso.client.helpers;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.Query;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EspressoIterator implements Iterator<GetResponse.Part> {

  private static final int DEFAULT_PAGE_SIZE = 50;
  /**
   * This counts every execute call for one page, including the first.
   */
  private static final int MAX_RETRIES = 3;
  private final EspressoClient _client;
  private final Query _query;
  private final int _pageSize;
  private final String _dbName;
  private final String _tableName;
  private final String[] _keyParts;
  private final Integer _partitionId;
  /**
   * Filled by the producer and drained by next(); it is only touched while _lock is held.
   */
  private final Queue<GetResponse.Part> _queue;
  /**
   * Offset of the next page to request; it moves forward by _pageSize only after an OK page that
   * has parts.
   */
  private volatile int _currentStart;
  private final Lock _lock = new ReentrantLock();
  private final Condition _consumeDone = _lock.newCondition();
  private final Condition _produceDone = _lock.newCondition();
  /**
   * Turns false once the producer has stopped, whether at the last page or after an error; an
   * empty queue with this false means iteration is over.
   */
  private volatile boolean _hasNext = true;
  /**
   * Once set, hasNext() and next() throw IllegalStateException instead of returning data.
   */
  private volatile boolean _seenError = false;
  private final Thread _producerThread;

  public EspressoIterator(EspressoClient client, String dbName, String tableName, String... keyParts) {
    this(client, null, DEFAULT_PAGE_SIZE, dbName, tableName, keyParts);
  }

  public EspressoIterator(EspressoClient client, Query query, String dbName, String tableName, String... keyParts) {
    this(client, query, DEFAULT_PAGE_SIZE, dbName, tableName, keyParts);
  }

  public EspressoIterator(EspressoClient client, Query query, int pageSize, String dbName, String tableName,
      String... keyParts) {
    this(client, query, pageSize, dbName, tableName, null, keyParts);
  }

  public EspressoIterator(EspressoClient client, String dbName, String tableName, int partitionId) {
    this(client, null, DEFAULT_PAGE_SIZE, dbName, tableName, partitionId);
  }

  public EspressoIterator(EspressoClient client, Query query, String dbName, String tableName, int partitionId) {
    this(client, query, DEFAULT_PAGE_SIZE, dbName, tableName, partitionId);
  }

  public EspressoIterator(EspressoClient client, Query query, int pageSize, String dbName, String tableName,
      int partitionId) {
    // The (String[]) cast picks the private constructor with keyParts null, so the partition-id
    // header is used.
    this(client, query, pageSize, dbName, tableName, partitionId, (String[]) null);
  }

  private EspressoIterator(EspressoClient client, Query query, int pageSize, String dbName, String tableName,
      Integer partitionId, String... keyParts) {
    assert ((partitionId != null || keyParts != null) && (partitionId == null || keyParts == null)) && null != "Need to either specify keyParts or partition id to not get into scatter gather semantics";
    _client = client;
    _query = query;
    _pageSize = pageSize;
    _dbName = dbName;
    _tableName = tableName;
    _keyParts = keyParts;
    _partitionId = partitionId;
    _queue = new LinkedList<GetResponse.Part>();
    _currentStart = 0;
    _producerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          _lock.lock();
          try {
            // The producer fetches again only when the queue holds at most one page, so the queue
            // can hold close to two pages: with size 50, a queue of 50 lets a fetch of 50 more
            // bring it to 100.
            while (_queue.size() > _pageSize) {
              try {
                _consumeDone.await();
              } catch (InterruptedException ie) {
                // ignore
              }
            }
          } finally {
            _lock.unlock();
          }
          GetRequest.Builder b =
              GetRequest.builder().setDatabase(_dbName).setTable(_tableName).setStart(_currentStart)
                  .setCount(_pageSize);
          // With key parts, the request is keyed; otherwise the partition id goes in the
          // X-ESPRESSO-Partition-Id header.
          if (_keyParts != null && _keyParts.length > 0) {
            b.setKey(_keyParts);
          } else {
            b.setHeader("X-ESPRESSO-Partition-Id", _partitionId.toString());
          }
          if (_query != null) {
            b.setQuery(_query);
          }
          GetResponse res = null;
          try {
            int numRetries = 0;
            // Retries while the result is null or its status is neither OK nor NOT_FOUND.
            // numRetries goes 1, 2, 3, so execute runs at most three times per page.
            do {
              res = _client.execute(b.build());
            } while ((++numRetries < MAX_RETRIES) && (res == null || (!ResponseStatus.OK
                .equals(res.getResponseStatus()) && !ResponseStatus.NOT_FOUND.equals(res.getResponseStatus()))));
          } catch (IOException ioe) {
            // On an IOException, the error flags are set and waiting consumers are woken before
            // the producer thread ends with an exception.
            _lock.lock();
            try {
              _seenError = true;
              _hasNext = false;
              _produceDone.signalAll();
            } finally {
              _lock.unlock();
            }
            throw new IllegalStateException(ioe.getMessage());
          }
          _lock.lock();
          try {
            if (res != null && ResponseStatus.OK.equals(res.getResponseStatus()) && res.getPartCount() > 0) {
              _queue.addAll(res.getParts());
              _currentStart += _pageSize;
            } else {
              // any status other than 404/204, including 200 without parts, is treated as an error
              if (res != null && !ResponseStatus.NOT_FOUND.equals(res.getResponseStatus()) && !ResponseStatus.NO_CONTENT
                  .equals(res.getResponseStatus()))
                _seenError = true;
              // This ends iteration; NOT_FOUND, NO_CONTENT and a null result end it without
              // setting _seenError.
              _hasNext = false;
            }
            _produceDone.signalAll();
          } finally {
            _lock.unlock();
          }
          // _hasNext is volatile, so it can be read here after the lock is released.
          if (!_hasNext) {
            break;
          }
        }
      }
    });
    // A daemon thread does not keep the JVM running if the iterator is abandoned before the last
    // page.
    _producerThread.setDaemon(true);
    _producerThread.start();
    if (_keyParts != null && _keyParts.length < 1) {
      throw new IllegalArgumentException("Must provide at least a partitioning key! For now...");
    }
    if (_client == null) {
      throw new IllegalArgumentException("Must specify non-null EspressoClient");
    }
  }

  @Override
  public boolean hasNext() {
    _lock.lock();
    try {
      if (_seenError) {
        throw new IllegalStateException();
      }
      // Blocks until the producer adds parts or stops; an interrupt only loops back to waiting.
      while (_queue.isEmpty() && _hasNext) {
        try {
          _produceDone.await();
        } catch (InterruptedException ie) {
          // ignore
        }
      }
      if (_seenError) {
        throw new IllegalStateException();
      }
      // The wait loop leaves only when the queue has items or _hasNext is false, so in practice
      // this returns whether the queue is non-empty.
      return (!_queue.isEmpty() || _hasNext);
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public GetResponse.Part next() {
    _lock.lock();
    try {
      while (_queue.isEmpty() && _hasNext) {
        try {
          _produceDone.await();
        } catch (InterruptedException ie) {
          // ignore
        }
      }
      if (_seenError) {
        throw new IllegalStateException();
      }
      // The producer has finished and nothing is buffered, so there is no element to return.
      if (_queue.isEmpty() && !_hasNext) {
        throw new NoSuchElementException();
      }
      GetResponse.Part result = _queue.remove();
      // Wakes the producer once the queue is below one page; the producer itself waits only while
      // the queue is larger than _pageSize.
      if (_hasNext && _queue.size() < _pageSize) {
        _consumeDone.signalAll();
      }
      return result;
    } finally {
      _lock.unlock();
    }

  }

  /**
   * Takes the next part off the queue and discards it, so it blocks and throws exactly as next()
   * does.
   */
  @Override
  public void remove() {
    // get & discard next from queue
    next();
  }

}
