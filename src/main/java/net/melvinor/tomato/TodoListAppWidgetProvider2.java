package net.melvinor.tomato;

/**
 * The 2x3 widget; TodoListAppWidgetProvider finds this size's widgets through getClass().
 */
public class TodoListAppWidgetProvider2 extends TodoListAppWidgetProvider {
}
