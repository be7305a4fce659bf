/*
 * Builds a DocumentSchemaAutoRegistrar from the override fields plus a ServiceCallHelper taken
 * from the ServiceCallHelperFactory bean. It then registers a StartupAware listener, so start runs
 * when the lifecycle signals startup rather than while the instance is being created. Any
 * exception from start is logged and not rethrown, so a failed registration does not stop startup.
 */
package com.linkedin.espresso.schema;

import com.linkedin.container.servicecall.ServiceCallHelper;
import com.linkedin.container.servicecall.ServiceCallHelperFactory;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.annotations.Import;
import com.linkedin.util.factory.annotations.Imports;
import com.linkedin.util.factory.annotations.NotNull;
import com.linkedin.util.factory.cfg.ConfigView;
import com.linkedin.util.factory.lifecycle.StartupAware;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class DocumentSchemaAutoRegistrarFactory extends Factory<DocumentSchemaAutoRegistrar, DocumentSchemaAutoRegistrarFactory.Overrides>
{
  private static final Logger _log = Logger.getLogger(DocumentSchemaAutoRegistrarFactory.class);
  @Override
  @Imports({@Import (clazz = ServiceCallHelperFactory.class)})
  protected DocumentSchemaAutoRegistrar createInstance(ConfigView view, Overrides overrides)
  {
    final ServiceCallHelper serviceCallHelper = getBean(ServiceCallHelperFactory.class);
    final DocumentSchemaAutoRegistrar documentSchemaAutoRegistrar =
        new DocumentSchemaAutoRegistrar(overrides._espressoClient,
                                        serviceCallHelper,
                                        overrides._registerDelegate,
                                        overrides._servletContext);
    
    // The anonymous listener closes over the final local documentSchemaAutoRegistrar, which is why
    // that local has to be final.
    registerLifeCycleAware(new StartupAware ()
    {
      @Override
      public void notifyStartup()
      {
        try
        {
          documentSchemaAutoRegistrar.start();
        }
        catch (Exception e)
        {
          _log.error("failed to register schema at start up time.", e);
        }
     
      }});
    return documentSchemaAutoRegistrar;
  }
  

  public static class Overrides
  {
    @NotNull
    public RegisterDelegate _registerDelegate;
    @NotNull
    public ServletContext _servletContext;
    @NotNull
    public EspressoClient _espressoClient;
  }
}
