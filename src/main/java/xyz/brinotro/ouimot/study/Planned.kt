/*
 * Pairs a session plan with its new-word allowance as one value.
 */
package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.core.NewWordAllowance
import xyz.brinotro.ouimot.core.SessionPlan

data class Planned(val plan: SessionPlan, val allowance: NewWordAllowance)
