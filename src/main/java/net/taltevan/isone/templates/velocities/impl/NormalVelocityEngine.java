package net.taltevan.isone.templates.velocities.impl;

import java.io.IOException;
import java.util.Properties;

import net.taltevan.isone.templates.velocities.IVelocityEngine;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.app.VelocityEngine;

/**
 * @class NormalVelocityEngine
 */
public class NormalVelocityEngine implements IVelocityEngine {

	VelocityEngine velocityEngine = null ;

	/**
	 * The engine is built once, on first call, from /velocity.properties on the classpath. Later
	 * calls return the same engine.
	 */
	@Override
	public VelocityEngine getEngine() throws IOException {
		if ( velocityEngine == null ) {
			synchronized (NormalVelocityEngine.class) {
				if ( velocityEngine == null ) {
					Properties p = new Properties();
		            // If the resource is absent, getResourceAsStream returns null and load fails,
		            // so no engine is built.
		            p.load( NormalVelocityEngine.class.getResourceAsStream("/velocity.properties"));
		            this.velocityEngine = new VelocityEngine();
		            ExtendedProperties eprops = null ;
		            eprops = ExtendedProperties.convertProperties(p);
		            this.velocityEngine.setExtendedProperties(eprops);
		            this.velocityEngine.init();
				}
			}

		}

		return velocityEngine ;
	}


}
