/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.CurrentState;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelFactory;
import com.linkedin.helix.participant.statemachine.StateTransitionError;
import com.linkedin.helix.participant.statemachine.Transition;
import com.linkedin.helix.util.StatusUpdateUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

/**
 * Runs STATE_TRANSITION messages on the state model of their partition, made by the factory
 * registered for the message's state model definition. The method annotated
 * {@code @Transition(from, to)} is called with (Message, NotificationContext); the new state is kept in
 * the model and written to CURRENTSTATES/&lt;session&gt;/&lt;resource&gt;, and each transition is
 * logged (StatusUpdateUtil) under STATUSUPDATES/&lt;session&gt;/&lt;resource&gt;/&lt;partition&gt;. A failing transition
 * leaves the partition in ERROR (recorded under ERRORS) after the model's rollbackOnError.
 */
public class HelixStateMachineEngine implements StateMachineEngine, MessageHandlerFactory
{
  private static final Logger LOG = Logger.getLogger(HelixStateMachineEngine.class);

  public static final String ERROR_STATE = "ERROR";
  public static final String DROPPED_STATE = "DROPPED";

  private final AbstractHelixManager _manager;
  private final Map<String, StateModelFactory<? extends StateModel>> _factories =
      new ConcurrentHashMap<String, StateModelFactory<? extends StateModel>>();

  public HelixStateMachineEngine(AbstractHelixManager manager)
  {
    _manager = manager;
  }

  @Override
  public boolean registerStateModelFactory(String stateModelDef, StateModelFactory<? extends StateModel> factory)
  {
    if (_factories.containsKey(stateModelDef))
    {
      LOG.warn("A state model factory for " + stateModelDef + " is registered already");
      return false;
    }
    _factories.put(stateModelDef, factory);
    _manager.getMessagingService().processInbox();
    return true;
  }

  public boolean hasStateModelFactory(String stateModelDef)
  {
    return stateModelDef != null && _factories.containsKey(stateModelDef);
  }

  @Override
  public String getMessageType()
  {
    return Message.MessageType.STATE_TRANSITION.toString();
  }

  /**
   * Called when the participant leaves the cluster: every model is reset and is OFFLINE again.
   */
  @Override
  public void reset()
  {
    for (StateModelFactory<? extends StateModel> factory : _factories.values())
    {
      for (StateModel model : factory.getStateModelMap().values())
      {
        model.reset();
        model.updateState(StateModel.DEFAULT_INITIAL_STATE);
      }
    }
  }

  @Override
  public MessageHandler createHandler(Message message, NotificationContext context)
  {
    return new TransitionHandler(message, context);
  }

  @SuppressWarnings("unchecked")
  private StateModel getOrCreateModel(StateModelFactory<? extends StateModel> factory, String partition)
  {
    synchronized (factory)
    {
      StateModel model = factory.getStateModel(partition);
      if (model == null)
      {
        model = factory.createNewStateModel(partition);
        ((StateModelFactory<StateModel>) factory).addStateModel(partition, model);
      }
      return model;
    }
  }

  /**
   * @return the method marked @Transition(from, to) in the model's class, or null
   */
  static Method findTransitionMethod(Class<?> clazz, String from, String to)
  {
    for (Method method : clazz.getMethods())
    {
      Transition transition = method.getAnnotation(Transition.class);
      if (transition != null && transition.from().equalsIgnoreCase(from) && transition.to().equalsIgnoreCase(to))
      {
        return method;
      }
    }
    return null;
  }

  private class TransitionHandler extends MessageHandler
  {
    TransitionHandler(Message message, NotificationContext context)
    {
      super(message, context);
    }

    @Override
    public HelixTaskResult handleMessage() throws InterruptedException
    {
      HelixTaskResult result = new HelixTaskResult();
      String partition = _message.getPartitionName();
      String from = _message.getFromState();
      String to = _message.getToState();
      StateModelFactory<? extends StateModel> factory = _factories.get(_message.getStateModelDef());
      if (factory == null)
      {
        result.setMessage("No state model factory for " + _message.getStateModelDef());
        LOG.error(result.getMessage());
        return result;
      }
      StateModel model = getOrCreateModel(factory, partition);
      synchronized (model)
      {
        if (!from.equalsIgnoreCase(model.getCurrentState()))
        {
          result.setMessage("Partition " + partition + " is " + model.getCurrentState() + ", not " + from);
          LOG.error(result.getMessage());
          // tell the controller the state it really is in
          writeCurrentState(model.getCurrentState());
          return result;
        }
        // Only a @Transition annotation is matched in this stub, while Helix's own state model
        // parser can also find a transition method by its name, onBecome<To>From<From>.
        Method method = findTransitionMethod(model.getClass(), from, to);
        try
        {
          if (method == null)
          {
            throw new IllegalStateException("No @Transition(from=" + from + ", to=" + to + ") in " + model.getClass());
          }
          method.invoke(model, _message, _notificationContext);
          model.updateState(to);
          result.setSuccess(true);
        }
        catch (IllegalAccessException e)
        {
          fail(model, e, result);
        }
        catch (IllegalStateException e)
        {
          fail(model, e, result);
        }
        catch (InvocationTargetException e)
        {
          Throwable cause = e.getCause();
          fail(model, cause instanceof Exception ? (Exception) cause : new Exception(cause), result);
        }
      }
      if (DROPPED_STATE.equalsIgnoreCase(model.getCurrentState()))
      {
        factory.removeStateModel(partition);
      }
      writeCurrentState(model.getCurrentState());
      StatusUpdateUtil.logTransition(_manager.getHelixDataAccessor(), _manager.getInstanceName(),
                                     _manager.getSessionId(), _message, result.isSucess() ? "COMPLETED" : ERROR_STATE);
      return result;
    }

    private void fail(StateModel model, Exception e, HelixTaskResult result)
    {
      LOG.error("Transition " + _message.getFromState() + "->" + _message.getToState() + " of "
          + _message.getPartitionName() + " failed", e);
      result.setSuccess(false);
      result.setException(e);
      model.updateState(ERROR_STATE);
      try
      {
        model.rollbackOnError(_message, _notificationContext, new StateTransitionError(e));
      }
      catch (RuntimeException re)
      {
        LOG.error("rollbackOnError failed", re);
      }
      ZNRecord error = new ZNRecord(_message.getPartitionName());
      Map<String, String> fields = new TreeMap<String, String>();
      fields.put("FROM_STATE", _message.getFromState());
      fields.put("TO_STATE", _message.getToState());
      fields.put("ERROR", e.toString());
      error.setMapField(System.currentTimeMillis() + " " + _message.getMsgId(), fields);
      _manager.getClusterStore().set(instancePath(PropertyType.ERRORS, _message.getPartitionName()), error);
    }

    @Override
    public void onError(Exception e, ErrorCode code, ErrorType type)
    {
      LOG.error("Transition message " + _message.getMsgId() + " failed: " + code, e);
    }

    private String instancePath(PropertyType type, String partition)
    {
      return PropertyPathConfig.getPath(type, _manager.getClusterName(), _manager.getInstanceName(),
                                        _manager.getSessionId(), _message.getResourceName(), partition);
    }

    private void writeCurrentState(final String state)
    {
      final String partition = _message.getPartitionName();
      final String stateModelDef = _message.getStateModelDef();
      _manager.getClusterStore().update(instancePath(PropertyType.CURRENTSTATES, null), new DataUpdater<ZNRecord>()
      {
        @Override
        public ZNRecord update(ZNRecord currentData)
        {
          CurrentState currentState =
              new CurrentState(currentData == null ? new ZNRecord(_message.getResourceName()) : currentData);
          currentState.setSessionId(_manager.getSessionId());
          currentState.setStateModelDefRef(stateModelDef);
          if (DROPPED_STATE.equalsIgnoreCase(state))
          {
            currentState.getRecord().getMapFields().remove(partition);
          }
          else
          {
            currentState.setState(partition, state);
          }
          return currentState.getRecord();
        }
      });
    }
  }
}
