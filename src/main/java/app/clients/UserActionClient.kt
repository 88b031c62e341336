package app.clients

/**
 * Client for the user's actions. ClientFactory.createUserActionClient serves it through
 * UserActionClientImpl.
 */
interface UserActionClient
