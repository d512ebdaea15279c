/*
 * Builds an Apache Velocity engine on the first call from the classpath resource
 * /velocity.properties, then returns that same engine on later calls. Double-checked locking on a
 * volatile field means callers only take the lock while the engine is still missing.
 */
package net.taltevan.isone.templates.velocities.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.taltevan.isone.templates.velocities.IVelocityEngine;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.app.VelocityEngine;

/**
 * @class NormalVelocityEngine
 */
public class NormalVelocityEngine implements IVelocityEngine {

	/**
	 * Volatile, so a thread that reads it as non-null also sees the fully initialised engine.
	 */
	volatile VelocityEngine velocityEngine = null ;

	@Override
	public VelocityEngine getEngine() throws IOException {
		if ( velocityEngine == null ) {
			synchronized (NormalVelocityEngine.class) {
				if ( velocityEngine == null ) {
					Properties p = new Properties();
		            InputStream in = NormalVelocityEngine.class.getResourceAsStream("/velocity.properties");
		            try {
		                p.load( in );
		            } finally {
		                // getResourceAsStream returns null when the resource is missing, and
		                // Properties.load then throws NullPointerException; the guard only skips
		                // the close.
		                if ( in != null ) {
		                    in.close();
		                }
		            }
		            VelocityEngine engine = new VelocityEngine();
		            ExtendedProperties eprops = null ;
		            eprops = ExtendedProperties.convertProperties(p);
		            engine.setExtendedProperties(eprops);
		            engine.init();
		            // This is assigned only after init() succeeds, so a failed init leaves the
		            // field null and the next call tries again.
		            this.velocityEngine = engine;
				}
			}

		}

		return velocityEngine ;
	}


}
