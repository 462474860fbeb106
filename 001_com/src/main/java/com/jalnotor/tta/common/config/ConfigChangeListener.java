/*
 * Callback interface through which listeners receive a ConfigChangeEvent.
 */
package com.jalnotor.tta.common.config;

import java.util.EventListener;

public interface ConfigChangeListener extends EventListener
{

    void configChanged(ConfigChangeEvent event);
}
