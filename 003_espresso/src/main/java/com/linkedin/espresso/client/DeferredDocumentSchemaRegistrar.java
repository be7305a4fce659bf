package com.linkedin.espresso.client;

/**
 * {@link DocumentSchemaRegistrar} is not trivial to mock.  Instead of trying to come up with an
 * elaborate mocking mechanism, we simply create an interface to be mocked and inject the mock.
 *
 */
public interface DeferredDocumentSchemaRegistrar
{
  /**
   * DocumentSchemaRegistrar installs an implementation that retries the schemas queued for this
   * client; a client with nothing queued returns at once.
   */
  void registerOutstandingSchemas(EspressoClient client);
}
