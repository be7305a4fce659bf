/*
 * Registers document schemas through the Espresso client when the component is started. start runs
 * the injected RegisterDelegate inside the service call helper under a fixed trace name and gives
 * it this registrar. The delegate can then call registerSchema, which forwards each database,
 * table and version, together with the servlet context, to the shared DocumentSchemaRegistrar. The
 * servlet context comes from the four-argument constructor or from Spring through
 * setServletContext, and it must be set before start if registration is to receive it.
 */
package com.linkedin.espresso.schema;

import com.linkedin.common.util.ConfigHelper;
import com.linkedin.container.servicecall.ServiceCallHelper;
import com.linkedin.container.servicecall.ServiceCallHelperAware;
import com.linkedin.espresso.client.DocumentSchemaRegistrar;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.common.api.EspressoException;

import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;
import org.xeril.util.Startable;

/**
 * A class to handle auto registration of document schema by application
 * 
 */
public class DocumentSchemaAutoRegistrar implements ServletContextAware, Startable
{
  private static final Logger         _log           =
                                                         Logger.getLogger(DocumentSchemaAutoRegistrar.class);

  private final EspressoClient        _espressoClient;
  private final ServiceCallHelper     _serviceCallHelper;
  private final RegisterDelegate      _registerDelegate;
  /**
   * This field is not final because Spring may inject it after construction. It stays null when
   * neither the four-argument constructor nor setServletContext supplies it, and it is passed on
   * unchanged.
   */
  private ServletContext              _sc;
  /**
   * Holds this so the anonymous Callable in start can hand over the registrar itself; inside that
   * Callable, a plain this would mean the Callable.
   */
  private final DocumentSchemaAutoRegistrar _instance;

  /**
   * Trace name given to the service call helper for each start call.
   */
  private static final String         TRACE_CONTEXT  = "espresso.register.schema";

  public DocumentSchemaAutoRegistrar(EspressoClient espressoClient,
                                     ServiceCallHelper serviceCallHepler,
                                     RegisterDelegate registerDelegate)
  {
    _espressoClient = espressoClient;
    _serviceCallHelper = serviceCallHepler;
    _registerDelegate = registerDelegate;
    _instance = this;
  }


  public DocumentSchemaAutoRegistrar(EspressoClient espressoClient,
                                     ServiceCallHelper serviceCallHepler,
                                     RegisterDelegate registerDelegate,
                                     ServletContext servletContext)
  {
    _espressoClient = espressoClient;
    _serviceCallHelper = serviceCallHepler;
    _registerDelegate = registerDelegate;
    _sc = servletContext;
    _instance = this;
  }

  /**
   * The client and delegate are read through getters wrapped in ConfigHelper.getRequired, but the
   * service call helper getter is not wrapped. This path never takes a servlet context, so _sc
   * depends on setServletContext.
   */
  public DocumentSchemaAutoRegistrar(Config config)
  {
    this(config.getEspressoClient(), config.getServiceCallHelper(), config.getRegisterDelegate());
  }
  
  /**
   * An EspressoException is logged and swallowed, so the caller never sees a failed registration;
   * other runtime exceptions still propagate. For example, ("db", "t", 3) logs "dbName: db
   * tableName t version 3" before registering.
   */
  public void registerSchema(final String dbName, final String tableName, final int schemaVersion)
  {
    try
    {
      _log.info("Register document schema for dbName: " + dbName
                + " tableName " + tableName + " version " + schemaVersion);
      DocumentSchemaRegistrar.getInstance().register(_sc, _espressoClient, dbName, tableName, schemaVersion); 
    }
    catch (EspressoException e)
    {
      _log.error("Document schema registration failed", e);
    }    
  }

  @Override
  public void start() throws Exception
  {
    // The delegate runs inside the helper's call under TRACE_CONTEXT, and start declares Exception
    // so that anything call throws reaches the caller.
    _serviceCallHelper.call(TRACE_CONTEXT, new Callable<Void>(){

      @Override
      public Void call() throws Exception
      {
        _registerDelegate.register(_instance);
        // Callable<Void> has to return something, and null is the only Void value.
        return null;
      }});
  }

  @Override
  public void setServletContext(ServletContext servletContext)
  {
    _sc = servletContext;
  }
  
  /**
   * Bean whose fields are filled by setters for the one-argument constructor;
   * ServiceCallHelperAware lets the helper be injected.
   */
  public static class Config implements ServiceCallHelperAware
  {

    private EspressoClient _espressoClient;
    private RegisterDelegate _registerDelegate;
    private ServiceCallHelper _serviceCallHelper;

    public EspressoClient getEspressoClient()
    {
      return ConfigHelper.getRequired(_espressoClient);
    }

    public void setEspressoClient(EspressoClient espressoClient)
    {
      this._espressoClient = espressoClient;
    }

    public ServiceCallHelper getServiceCallHelper()
    {
      return _serviceCallHelper;
    }

    public void setServiceCallHelper(ServiceCallHelper serviceCallHelper)
    {
      this._serviceCallHelper = serviceCallHelper;
    }

    public RegisterDelegate getRegisterDelegate()
    {
      return ConfigHelper.getRequired(_registerDelegate);
    }

    public void setRegisterDelegate(RegisterDelegate registerDelegate)
    {
      this._registerDelegate = registerDelegate;
    }
  }
}
