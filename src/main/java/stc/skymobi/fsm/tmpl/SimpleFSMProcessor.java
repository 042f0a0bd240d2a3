/*
 * Builds states from the registered template objects and wires them into the configured
 * FiniteStateMachine through bean properties. Call setFsm, setEventBus and the template setters
 * before process(). The templates are passed straight into the internal TemplateStatesFactory.
 * process() treats the first state as the initial state, which is where the factory places the
 * init template.
 */
package stc.skymobi.fsm.tmpl;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.DefaultFSMContextFactory;
import stc.skymobi.fsm.DefaultStateRepository;
import stc.skymobi.fsm.FSMUtils;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.State;
import stc.skymobi.fsm.predicate.TypeAcceptor;
import stc.skymobi.fsm.tmpl.state.StateAdapter;

public class SimpleFSMProcessor {
	private FiniteStateMachine fsm;
	private EventBus eventBus;
	private TemplateStatesFactory factory = new TemplateStatesFactory();

	public void setTemplate(Object template) {
		factory.setTemplate(template);
	}

	public FiniteStateMachine getFsm() {
		return fsm;
	}
	public void setTemplateCollection(Collection<Object> templates) {
		factory.setTemplateCollection(templates);
	}

	public void setFsm(FiniteStateMachine fsm) {
		this.fsm = fsm;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/**
	 * If no states are produced, the machine is returned untouched. A property is written only
	 * when the fsm exposes it as writeable, except initeventAcceptor, which is set directly.
	 */
	public FiniteStateMachine process() throws Exception{
		State[] states = factory.createStates();
		if (states.length <= 0) {
			return fsm;
		}
		if (PropertyUtils.isWriteable(fsm, "stateRepository")) {
			DefaultStateRepository stateRepo = new DefaultStateRepository();
			stateRepo.setStates(Arrays.asList(states));
			PropertyUtils.setSimpleProperty(fsm, "stateRepository", stateRepo);
		}
		if (PropertyUtils.isWriteable(fsm, "contextFactory")) {
			DefaultFSMContextFactory ctxFactory = new DefaultFSMContextFactory();
			// The context factory starts each new context in states[0] and hands it the event bus
			// set on this processor.
			ctxFactory.setInitState(states[0]);
			ctxFactory.setEventBus(eventBus);
			PropertyUtils.setSimpleProperty(fsm, "contextFactory", ctxFactory);
		}
		if (PropertyUtils.isWriteable(fsm, "initStateName")) {
			PropertyUtils.setSimpleProperty(fsm, "initStateName",
					FSMUtils.getStateNameOfInstance(states[0]));
		}
		// The event types keyed in the initial StateAdapter's accept map become the allowed types
		// of a TypeAcceptor, stored as initeventAcceptor.
		if (states[0] instanceof StateAdapter) {
			StateAdapter stateAdapter = (StateAdapter) states[0];
			TypeAcceptor typeAcceptor = new TypeAcceptor();
			typeAcceptor.setAllowTypes(Arrays.asList(stateAdapter
					.getAcceptedEventTypes()));
			PropertyUtils.setSimpleProperty(fsm, "initeventAcceptor",
					typeAcceptor);
		}

		return fsm;
	}

}
