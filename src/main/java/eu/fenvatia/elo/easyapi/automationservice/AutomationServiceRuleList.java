/*
 * Holds rules and returns, as a new list, those whose condition equals the given text ignoring
 * case, with null on either side treated as empty.
 */
package eu.fenvatia.elo.easyapi.automationservice;

import java.util.ArrayList;

public class AutomationServiceRuleList extends ArrayList<AutomationServiceRule>
{

	private static final long serialVersionUID = 1L;

	public AutomationServiceRuleList filter(String cond) {
		AutomationServiceRuleList ret = new AutomationServiceRuleList();
		String wanted = cond == null ? "" : cond;
		for (AutomationServiceRule r : this) {
			String ruleCond = r.getCondition() == null ? "" : r.getCondition();
			if (ruleCond.compareToIgnoreCase(wanted) == 0)
				ret.add(r);
		}
		return ret;
	}
}
