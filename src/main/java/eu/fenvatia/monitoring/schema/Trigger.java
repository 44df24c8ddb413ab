package eu.fenvatia.monitoring.schema;

/**
 * Base of the conditions a sensor checks. A trigger that fires raises its escalation level.
 */
public abstract class Trigger {

	private EscalationLevel escalationLevel = EscalationLevel.Error;

	public EscalationLevel getEscalationLevel() {
		return escalationLevel;
	}

	public void setEscalationLevel(EscalationLevel escalationLevel) {
		this.escalationLevel = escalationLevel;
	}

	/**
	 * @return what makes the trigger fire, or null when it does not fire
	 */
	public abstract String check() throws Exception;
}
