package com.ibm.jsse2;

//
// an instance of the ContextKey class represents a key for an entry in a cache
// keyed by a (cache-specific) key and the currently-active security context

class ContextKey {

   // shared placeholder used when no security context is available
   static private Object DEFAULT_CONTEXT = new Object ();

   // returns the security manager's current context, or DEFAULT_CONTEXT
   // when there is no security manager or it yields no context
   static Object
   currentContext ()
   {
         Object
      token;
      SecurityManager
      securityManager = System.getSecurityManager ();

      if (securityManager != null)
         token = securityManager.getSecurityContext ();
      else
         token = null;

      if (token == null)
         token = DEFAULT_CONTEXT;

      return token;
   }

   private Object
      key,
      securityContext;

   ContextKey (Object key)
   {
      this.key = key;
      securityContext = currentContext ();
   }

   Object getKey ()
      { return key; }

   Object getSecurityContext ()
      { return securityContext; }

   public int hashCode ()
      { return key.hashCode () ^ securityContext.hashCode (); }

   public boolean equals (Object other)
      { return other instanceof ContextKey
         && ((ContextKey)other).key.equals (key)
         && ((ContextKey)other).securityContext.equals (securityContext);
      }
}
