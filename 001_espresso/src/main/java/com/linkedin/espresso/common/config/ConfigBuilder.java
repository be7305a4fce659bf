package com.linkedin.espresso.common.config;

/**
 * A mutable config bean that builds the immutable config C from its settings.
 */
public interface ConfigBuilder<C>
{
  C build() throws InvalidConfigException;
}
