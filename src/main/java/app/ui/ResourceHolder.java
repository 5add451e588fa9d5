/*
 * Declares a public class with no members beyond the default constructor the language supplies.
 */
package app.ui;

public class ResourceHolder
{
}
