/*
 * Holds the Velocity provider in a static field, so an instance setter changes the value that
 * every TemplateEngine and static caller reads.
 */
package net.taltevan.isone.templates;

import net.taltevan.isone.templates.velocities.IVelocityEngine;

/**
 * @class TemplateEngine
 * 大boss
 * 
 */
public class TemplateEngine {

	/**
	 * Null until setVelocityEngine is called.
	 */
	public static IVelocityEngine velocityEngine ;
	
	

	public IVelocityEngine getVelocityEngine() {
		return velocityEngine;
	}



	public void setVelocityEngine(IVelocityEngine velocityEngine) {
		TemplateEngine.velocityEngine = velocityEngine;
	}
	
	
}
