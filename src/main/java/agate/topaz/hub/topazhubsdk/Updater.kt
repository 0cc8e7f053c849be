/*
 * Declares Updater, a class with no fields, methods or behavior.
 */
package agate.topaz.hub.topazhubsdk

class Updater {
}
