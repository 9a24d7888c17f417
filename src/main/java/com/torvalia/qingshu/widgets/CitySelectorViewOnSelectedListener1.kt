package com.torvalia.qingshu.widgets
