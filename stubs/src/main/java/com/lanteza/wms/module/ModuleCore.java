// Stand-in for the host's class ModuleCore: the core module, named here only for its logger.
package com.lanteza.wms.module;

public class ModuleCore
{
}
