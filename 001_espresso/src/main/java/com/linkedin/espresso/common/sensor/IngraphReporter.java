/*
 * Registers each reported DataCollector in a SensorRegistry as a GenericSensor, naming it from the
 * collector's context tags. Unreporting does nothing, so registered sensors stay in the registry.
 */
package com.linkedin.espresso.common.sensor;

import com.linkedin.espresso.common.monitoring.AbstractReporter;
import com.linkedin.espresso.common.monitoring.CollectorContextTags;
import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.healthcheck.pub.spring.SensorRegistry;

import org.apache.log4j.Logger;

public class IngraphReporter<T extends DataCollector> extends AbstractReporter<T>
{
    private static final Logger _logger = Logger.getLogger(IngraphReporter.class);

    SensorRegistry _registry;
    String         _sensorType;
    char _keyValueSeparator='.';
    char _andSeparator='&';
    char _descriptionSeparator='@';

    public IngraphReporter(SensorRegistry registry, String sensorType)
    {
        _registry = registry;
        _sensorType = sensorType;
    }

    @Override
    public void reportCollector(CollectorContextTags tags, T collector)
    {
        String description="";
        int num=0;
        // Joins key.value pairs with '&' and adds no trailing separator. Example: {DBName=db1,
        // TableName=t} gives "DBName.db1&TableName.t", in the tag map's key-set order.
        for(String key: tags.getTags().keySet())
        {
            String tag=key+_keyValueSeparator+tags.getTags().get(key);
            description+=tag;
            // num++ compares the old value and then increments, so the separator is skipped only
            // after the last tag.
            if(num++ != tags.getTags().size()-1)
                description+=_andSeparator;

        }
        _logger.info("Exposing ingraph sensor " + tags.toString());
        // The description is the registry key, and the sensor name is collectorName@description.
        _registry.registerSensor(description,
                                   new GenericSensor<T>(collector.getCollectorName()+_descriptionSeparator+description, _sensorType, collector));
    }

    @Override
    public void unreportCollector(CollectorContextTags tags, T collector)
    {
        // registered sensors are left in the registry
    }
}
