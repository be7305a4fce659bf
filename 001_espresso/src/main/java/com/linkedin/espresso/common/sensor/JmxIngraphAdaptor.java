/*
 * Mirrors the MBeans of one JMX domain on the platform MBean server into a sensor registry as
 * GenericJmxSensors. The constructor subscribes to the server's registration notifications and
 * then adapts the beans already present. Beans registered later in the domain are adapted as their
 * notifications arrive. A bean is adapted only if it exposes a String attribute whose name
 * contains "sensorname", and that attribute's value keys _sensorMap, so each sensor name gets one
 * sensor. Unregistration is only logged: sensors stay in the map and the registry.
 */
package com.linkedin.espresso.common.sensor;

import com.linkedin.healthcheck.pub.spring.SensorRegistry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;

import org.apache.log4j.Logger;

public class JmxIngraphAdaptor implements NotificationListener
{
  final String _domain;
  MBeanServerConnection _server;
  SensorRegistry _registry;
  private static final Logger _logger = Logger.getLogger(JmxIngraphAdaptor.class);
  /**
   * Keyed by sensor name. Entries are added from init and from notification callbacks, and none
   * are removed.
   */
  Map<String, GenericJmxSensor> _sensorMap = new HashMap<String, GenericJmxSensor>();

  public JmxIngraphAdaptor(String domain, SensorRegistry registry)
                                          throws InstanceNotFoundException,
                                                 IOException, MalformedObjectNameException,
                                                 NullPointerException
  {
    _registry = registry;
    _domain = domain;
    _server = ManagementFactory.getPlatformMBeanServer();
    // enableAllObjectNames passes registration and unregistration events for every bean, and the
    // domain is checked in handleNotification.
    MBeanServerNotificationFilter filter = new MBeanServerNotificationFilter();
    filter.enableAllObjectNames();
    // The listener is added before init queries the server, so a bean registered in between is not
    // missed. If it is seen both ways, the sensor-name check keeps a single sensor.
    _server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, filter, null);
    init();
  }

  void init()
  {
    try {
    // The pattern "domain:*" matches every bean in the domain. A failure logs a warning and ends
    // init, and construction still completes.
    Set<ObjectInstance> existingInstances = _server.queryMBeans(new ObjectName(_domain + ":*"), null);
    for(ObjectInstance instance: existingInstances) {
      adaptMBean(_server, instance.getObjectName());
    }
    }
    catch(Exception e) {
      _logger.warn("fail to get all existing mbeans in " + _domain, e);
    }
  }

  // get sensorname and register the jmx bean to Ingraph
  void adaptMBean(final MBeanServerConnection server, final ObjectName beanName)
  {
    String sensorName = null;
    _logger.info("Adapting mbean to ingraph, name :" + beanName);
    MBeanInfo info;
    try {
      info = server.getMBeanInfo(beanName);
    }
    catch (Exception e)
    {
      _logger.error("Error:", e);
      return;
    }
    MBeanAttributeInfo[] infos = info.getAttributes();

    for (MBeanAttributeInfo infoItem: infos)
    {
      _logger.info("MBean Registered, name :" + infoItem.getName() + " type: " + infoItem.getType());
      // Both checks ignore case and match substrings. The first such attribute that can be read
      // wins, and attributes that fail to read are logged and the search continues.
      if(infoItem.getName().toLowerCase().contains("sensorname") && infoItem.getType().toLowerCase().contains("string")) {
        try {
          Object val = _server.getAttribute(beanName, infoItem.getName());
          sensorName = (String) val;
          break;
        }
        catch (Exception e) {
          _logger.warn("bean: " + beanName + " attribute:" + infoItem.getName(), e);
          continue;
        }
      }
    }

    // A bean without a readable sensor name is skipped, and no sensor is created for it.
    if (sensorName == null)
    {
      _logger.warn("bean: " + beanName + " does not have sensorName attribute");
      return;
    }

    if (!_sensorMap.containsKey(sensorName))
    {
      // The sensor type is the bean's simple class name: "x.y.Stats" gives "Stats".
      String[] classNameParts = info.getClassName().split("\\.");
      String shortClassName = classNameParts[classNameParts.length - 1];
      GenericJmxSensor sensor = new GenericJmxSensor(sensorName, shortClassName, beanName);
      // With a null registry the sensor is still recorded in _sensorMap.
      if(_registry != null)
      {
        _registry.registerSensor(
                     info.getDescription(),
                     sensor);
      }
      else
      {
        _logger.warn("Registry is null. Make sure we are in unit test mode");
      }
      // A later bean that reports an existing sensor name is ignored, and the first bean stays
      // bound to that name.
      _sensorMap.put(sensorName, sensor);
    }
  }

  @Override
  public void handleNotification(Notification notification, Object handback)
  {
    // The listener is registered only on the server delegate, which sends MBeanServerNotification.
    // The domain comparison here ignores case, while init's query uses _domain as given.
    MBeanServerNotification mbs = (MBeanServerNotification)notification;
    if(MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(mbs.getType()))
    {
      if(mbs.getMBeanName().getDomain().equalsIgnoreCase(_domain))
        onMBeanRegistered(_server, mbs);
    }
    else if(MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(mbs.getType()))
    {
      if(mbs.getMBeanName().getDomain().equalsIgnoreCase(_domain))
        onMBeanUnRegistered(_server, mbs);
    }
  }

  public void onMBeanRegistered(MBeanServerConnection server, MBeanServerNotification mbsNotification)
  {
    ObjectName beanName = mbsNotification.getMBeanName();
    adaptMBean(server, beanName);
  }

  public void onMBeanUnRegistered(MBeanServerConnection server, MBeanServerNotification mbsNotification)
  {
    // Nothing is removed, so the sensor for this bean stays in _sensorMap and the registry.
    _logger.info("MBean Unregistered, name :" + mbsNotification.getMBeanName());
  }

  public Map<String, GenericJmxSensor> getSensorMap()
  {
    return _sensorMap;
  }
}
