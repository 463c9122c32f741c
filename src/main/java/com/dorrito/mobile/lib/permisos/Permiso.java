/*
 * Holds one permission entry for a user: a numeric application and level, their aliases, a level
 * type and two access strings. It is filled through setters and read back through getters, and it
 * can be serialized. toString prints the aliases and access values, and getAsBoolean turns the
 * first access string into a yes/no flag.
 */
package com.dorrito.mobile.lib.permisos;

import java.io.Serializable;

public class Permiso implements Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as the fields remain compatible.
     */
    private static final long serialVersionUID = -5016593891580393891L;

    private int aplicacion;
    private int nivel;
    private String app_alias;
    private String nivel_alias;
    private String nivel_tipo;
    private String acceso;
    private String acceso2;

    public int getAplicacion() {
        return aplicacion;
    }

    public int getNivel() {
        return nivel;
    }

    public String getApp_alias() {
        return app_alias;
    }

    public String getNivel_alias() {
        return nivel_alias;
    }

    public String getNivel_tipo() {
        return nivel_tipo;
    }

    public String getAcceso() {
        return acceso;
    }

    public String getAcceso2() {
        return acceso2;
    }

    public void setAplicacion(int aplicacion) {
        this.aplicacion = aplicacion;
    }

    public void setNivel(int nivel) {
        this.nivel = nivel;
    }

    public void setApp_alias(String pApp_alias) {
        app_alias = pApp_alias;
    }

    public void setNivel_alias(String pNivel_alias) {
        nivel_alias = pNivel_alias;
    }

    public void setNivel_tipo(String pNivel_tipo) {
        nivel_tipo = pNivel_tipo;
    }

    public void setAcceso(String acceso) {
        this.acceso = acceso;
    }

    public void setAcceso2(String acceso2) {
        this.acceso2 = acceso2;
    }

    @Override
    public String toString() {
        StringBuffer lBuffer = new StringBuffer();

        lBuffer.append("{");

        // StringBuffer.append of a null String writes the text "null", so unset fields show as,
        // for example, "nivel:null".
        lBuffer.append("app:").append(app_alias);
        lBuffer.append(" nivel:").append(nivel_alias);
        lBuffer.append(" tipo:").append(nivel_tipo);
        lBuffer.append(" acceso:").append(acceso);
        lBuffer.append(" acceso2:").append(acceso2);

        lBuffer.append("}");

        return lBuffer.toString();
    }

    /**
     * Only an exact, case-sensitive "A" counts as granted. A null acceso, "a" or any other value
     * gives false, because "A".equals(null) is false.
     */
    public boolean getAsBoolean() {
        return ("A".equals(getAcceso()));
    }
}
