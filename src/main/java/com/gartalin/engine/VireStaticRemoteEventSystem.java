/*
 * Declares an EngineService subclass with no members, so it behaves exactly like EngineService.
 */
package com.gartalin.engine;

import app.core.EngineService;

public class VireStaticRemoteEventSystem extends EngineService {
	
	
}
