/*
 * Provides a configured Apache Velocity engine; an implementation may throw IOException while it
 * loads configuration.
 */
package net.taltevan.isone.templates.velocities;

import java.io.IOException;

import org.apache.velocity.app.VelocityEngine;

/**
 * @class IVelocityEngine
 *  VelocityEngine
 */
public interface IVelocityEngine {

	public VelocityEngine getEngine() throws IOException ;
}
