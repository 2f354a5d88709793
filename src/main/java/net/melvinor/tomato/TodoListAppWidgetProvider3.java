package net.melvinor.tomato;

/**
 * The 2x4 widget; TodoListAppWidgetProvider finds this size's widgets through getClass().
 */
public class TodoListAppWidgetProvider3 extends TodoListAppWidgetProvider {
}
