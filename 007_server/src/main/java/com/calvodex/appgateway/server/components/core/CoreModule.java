package com.calvodex.appgateway.server.components.core;

import com.calvodex.appgateway.server.components.core.engine.AgTaskEngine;
import com.calvodex.appgateway.server.resources.interfaces.AppGatewayModule;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;

import javax.naming.ConfigurationException;

/**
 * Exposes the AgTaskEngine lifecycle as an AppGatewayModule named TaskEngine with loading order
 * 10, mapping load, start, stop and monitoring onto the engine's methods. Load wraps any failure
 * in IllegalStateException, start turns a ConfigurationException into AppGatewayInitException, and
 * the monitor reports false whenever the task pool check throws.
 */
public class CoreModule extends AgTaskEngine implements AppGatewayModule {
    
    @Override
    public String getModuleDisplayName() {
        return "TaskEngine";
    }
    
    @Override
    public long getModuleLoadingOrder() {
        return 10L;
    }
    
    @Override
    public void load() throws IllegalStateException {
      try {
        loadEngine();
      } catch (Exception exception) {
        throw new IllegalStateException(exception);
      } 
    }
    
    @Override
    public Boolean onMonitor() {
      // Health depends only on whether checkTaskPool throws; no value from it is used.
      try {
        AgTaskEngine.checkTaskPool();
        return Boolean.valueOf(true);
      } catch (Exception exception) {
        return Boolean.valueOf(false);
      } 
    }
    
    @Override
    public void start() throws IllegalStateException {
      try {
        startEngine();
      } catch (ConfigurationException exception) {
        throw new AppGatewayInitException(exception);
      } 
    }
    
    @Override
    public void stop() throws IllegalStateException {
      stopEngine();
    }
    
}
