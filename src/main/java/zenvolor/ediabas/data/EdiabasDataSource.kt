/*
 * Lists where imported ECU data can come from; only user-supplied is defined.
 */
package zenvolor.ediabas.data

enum class EdiabasDataSource { USER_SUPPLIED }
