/*
 * Empty final class with no members and no runtime behavior.
 */
package com.garderex.userapp;

public final class UserApp_ComponentTreeDeps {
}
