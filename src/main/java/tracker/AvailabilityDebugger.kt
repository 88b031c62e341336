package tracker

/**
 * Optional argument of AreaChecker; AreaChecker makes no call on it.
 */
class AvailabilityDebugger
