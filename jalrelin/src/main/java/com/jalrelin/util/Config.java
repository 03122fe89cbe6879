package com.jalrelin.util;

/** Application settings kept in a serialized Hashtable */
public final class Config implements java.io.Serializable {
  /**
   * Changing this value makes files written before the change fail to deserialize, and read() then
   * returns an empty config.
   */
  public static final long serialVersionUID=-2817673353836406547L;

  /**
   * Hashtable rejects null keys and values, so set() or unset() with a null name, or set() with a
   * null object, throws NullPointerException.
   */
  private java.util.Hashtable vars=new java.util.Hashtable();
  /**
   * Transient, so a deserialized config starts unchanged; only set() and unset() mark it changed.
   */
  private transient boolean configChanged;

  /** Clear a config variable */
  public void unset(String name) {
    vars.remove(name);
    configChanged=true;
  }
  
  /** Set a config variable to an Object
  * @param o the object to set
  */
  public void set(String name,Object o) {
    vars.put(name,o);
    configChanged=true;
  }

  /** Clear all config variables */
  public void clear() {
    vars.clear();
  }

  /** Set a config variable to an int */
  public void set(String name,int v) {
    set(name,new Integer(v));
  }
  /** Set a config variable to a long */
  public void set(String name,long v) {
    set(name,new Long(v));
  }
  /** Set a config variable to a float */
  public void set(String name,float v) {
    set(name,new Float(v));
  }
  /** Set a config variable to a double */
  public void set(String name,double v) {
    set(name,new Double(v));
  }
  /** Set a config variable to a boolean */
  public void set(String name,boolean v) {
    set(name,new Boolean(v));
  }

  /** Get the Object that is a config variable 
  * @return the object or null if it is not set/ not present with that name
  */
  public Object get(String name) {
    return vars.get(name);
  }

  /** Get "String.valueOf(get(String))" */
  public String getString(String name) {
    // An absent name gives the four-letter string "null", not a null reference.
    return String.valueOf(vars.get(name));
  }

  /** Get the int value of a config variable
  *   returns 0 if not set or not possible to parse value
  */  
  public int getInt(String name) {
    // A missing name makes o null; the resulting NullPointerException is caught and 0 is returned.
    // Any stored type whose text parses is accepted, e.g. a Long 5 gives 5, but a Float 1.5 gives
    // 0.
    Object o=vars.get(name);
    if(o instanceof Integer) return ((Integer)o).intValue();
    try {
      return Integer.parseInt(o.toString());
    } catch(Exception e) {/*ignore*/}
    return 0;
  }

  /** Get the long value of a config variable
  * @return the value in the variable or 0 if not set or not possible to parse value
  */
  public long getLong(String name) {
    Object o=vars.get(name);
    if(o instanceof Long) return ((Long)o).longValue();
    try {
      return Long.parseLong(o.toString());
    } catch(Exception e) {/*ignore*/}
    return 0;
  }
  /** Get the float value of a config variable
  * @return the value in the variable or 0.0f if not set or not possible to parse value
  */
  public float getFloat(String name) {
    Object o=vars.get(name);
    if(o instanceof Float) return ((Float)o).floatValue();
    try {
      return Float.valueOf(o.toString()).floatValue();
    } catch(Exception e) {/*ignore*/}
    return 0f;
  }

  /** Get the double value of a config variable
  * @return the value in the variable or 0.0 if not set or not possible to parse value
  */
  public double getDouble(String name) {
    Object o=vars.get(name);
    if(o instanceof Double) return ((Double)o).doubleValue();
    try {
      return Double.valueOf(o.toString()).doubleValue();
    } catch(Exception e) {/*ignore*/}
    return 0.0;
  }

  /** Get the boolean value of a config variable
  * @return value in the variable ONLY if value set and it "toString().equalsIgnoreCase("true")" else false
  */
  public boolean getBoolean(String name) {
    // Boolean.valueOf accepts only "true" in any case, so "yes" or "1" give false.
    Object o=vars.get(name);
    if(o instanceof Boolean) return ((Boolean)o).booleanValue();
    try {
      return Boolean.valueOf(o.toString()).booleanValue();
    } catch(Exception e) {/*ignore*/}
    return false;
  }

  /** Write the config to serialized object file
  * @param filename the filename to write to
  * @return true if it could be written
  */
  public boolean write(String filename) {
    java.io.FileOutputStream fos=null;
    try {
      fos=new java.io.FileOutputStream(filename);
      java.io.ObjectOutputStream oos=new java.io.ObjectOutputStream(fos);
      oos.writeObject(this);
      oos.flush();
      oos.close();
      fos.close();
      // True is returned only after the stream has been flushed and closed; any I/O or
      // serialization error gives false.
      return true;
    } catch(Exception e) {
      try { fos.close(); } catch(Exception ee) {/*not opened*/}
    }
    return false;
  }

  /** Read config from serialized object file; gets empty config if not possible
  * @param filename the filename to read from
  */
  public static Config read(String filename) {
    Config c;
    java.io.FileInputStream fis=null;
    try {
      fis=new java.io.FileInputStream(filename);
      java.io.ObjectInputStream ois=new java.io.ObjectInputStream(fis);
      c=(Config)(ois.readObject());
      ois.close();
      fis.close();
    } catch(Exception e) {
      try { fis.close(); } catch(Exception ee) {/*not opened*/}
      // A missing, unreadable or incompatible file all yield an empty config, never null.
      c=new Config();
    }
    // Applies to both the loaded and the fresh config, so callers always start unchanged.
    c.configChanged=false;
    return c;
  }
}
